/*
 * Builds and shows the app's standard alert dialogs: messages, yes/no and confirm prompts, retry
 * prompts, help prompts, photo source pickers, list pickers, a video action menu, a theme chooser
 * and a numeric slider. Nearly every entry point first runs isContextAlive, so nothing appears for
 * a null context or a finishing activity. Several helpers only resolve a string resource or choose
 * button labels, then delegate to a more general method. Button clicks reach the caller through
 * DialogInterface listeners or small callback interfaces. showThemeSelect and showSliderDialog
 * return a built dialog without showing it, leaving show() to the caller.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garralix.android.R;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.http.api.Failure;
import com.garralix.android.views.NegativeSeekBar;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.components.CustomImageView;

import java.util.List;

import org.json.JSONObject;

public class DialogUtils {

    /**
     * Shows a single Close button with no listener, so a tap only dismisses the dialog.
     */
    public static void showAlert(Context context, String message) {
        if (!isContextAlive(context)) { return; }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNeutralButton(R.string.close, null)
                .show();
    }

    /**
     * Dismiss is the positive button and has no listener; the caller's listener runs only for
     * Help.
     */
    public static void showDialogWithHelp(Context context, String message, DialogInterface.OnClickListener listener) {
        if (!isContextAlive(context)) { return; }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.dismiss, null)
                .setNegativeButton(R.string.help, listener)
                .show();
    }

    /**
     * Resolves the resource through LocalizedStrings and shows it with showYesNoDialog, so the
     * listener runs on the Yes button.
     */
    public static void showDialogWithHelpRes(Context context, int messageRes, DialogInterface.OnClickListener listener) {
        showYesNoDialog(context, LocalizedStrings.getString(messageRes), listener);
    }

    /**
     * No dismisses without a callback; the listener hears only Yes.
     */
    public static void showYesNoDialog(Context context, CharSequence message, DialogInterface.OnClickListener listener) {
        if (!isContextAlive(context)) { return; }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, listener)
                .show();
    }

    public static void showRetryDialogRes(Context context, int messageRes, DialogInterface.OnClickListener listener) {
        showRetryDialog(context, LocalizedStrings.getString(messageRes), listener);
    }

    /**
     * A null listener is replaced by one that only dismisses, so Retry then acts as a close.
     * Cancel never calls back.
     */
    public static void showRetryDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        if (!isContextAlive(context)) { return; }
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.retry, listener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * OK is wired to the given listener or to a dismissing default. Help opens
     * ForumThreadCommentsListActivity with the message text, but only when the context is an
     * Activity; otherwise that button only closes the dialog.
     */
    public static void showHelpDialog(final Context context, final CharSequence message, DialogInterface.OnClickListener listener) {
        if (!isContextAlive(context)) { return; }
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(android.R.string.ok, listener)
                .setPositiveButton(R.string.help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (context instanceof Activity) {
                            ForumThreadCommentsListActivity.startDefault((Activity) context, message.toString());
                        }
                    }
                })
                .show();
    }

    /**
     * Routes through showHelpDialog, so plain messages also offer the Help button.
     */
    public static void showMessage(Context context, CharSequence resId) {
        showHelpDialog(context, resId, null);
    }

    public static void showMessageRes(Context context, int resId) {
        // Unlike the other Res helpers, resolves the string through the context rather than
        // LocalizedStrings.
        showMessage(context, context.getString(resId));
    }

    public static void showRequestError(Context context, Failure failure) {
        // A null failure shows nothing; otherwise its message goes to showHelpDialog.
        if (failure == null) { return; }
        showHelpDialog(context, failure.message, null);
    }

    /**
     * Takes the message as a resource id and passes it straight to the builder.
     */
    public static void showConfirmDialogRes(Context context, int message, DialogInterface.OnClickListener listener) {
        if (!isContextAlive(context)) { return; }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, listener)
                .show();
    }

    /**
     * Applies Cancel and Confirm labels through showCustomConfirm.
     */
    public static void showCancelConfirm(Context context, String message, DialogInterface.OnClickListener listener) {
        showCustomConfirm(context, R.string.cancel, R.string.confirm, message, listener);
    }

    /**
     * buttonNo and buttonYes are string resource ids; only the positive button calls the listener.
     */
    public static void showCustomConfirm(Context context, int buttonNo, int buttonYes, String message, DialogInterface.OnClickListener listener) {
        if (!isContextAlive(context)) { return; }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(buttonNo, null)
                .setPositiveButton(buttonYes, listener)
                .show();
    }

    public static void showPhotoPicker(Context context, DialogInterface.OnClickListener cameraListener, DialogInterface.OnClickListener galleryListener) {
        // Offers camera and gallery only, with no delete listener.
        showPhotoPickerWithOptions(context, false, cameraListener, galleryListener, null);
    }

    public static void showPhotoPickerWithOptions(Context context, boolean showDeleteOption, DialogInterface.OnClickListener cameraListener, DialogInterface.OnClickListener galleryListener, DialogInterface.OnClickListener deleteListener) {
        // Uses the localized select_picture_from title.
        showPhotoPickerWithTitle(context, LocalizedStrings.getString(R.string.select_picture_from), showDeleteOption, cameraListener, galleryListener, deleteListener);
    }

    public static void showPhotoPickerWithTitle(Context context, String title, boolean showDeleteOption, DialogInterface.OnClickListener cameraListener,
                                                DialogInterface.OnClickListener galleryListener, DialogInterface.OnClickListener deleteListener) {

        if (!isContextAlive(context)) { return; }
        final String cameraString = LocalizedStrings.getString(R.string.camera);
        final String galleryString = LocalizedStrings.getString(R.string.gallery);
        final String deleteString = LocalizedStrings.getString(R.string.delete);

        // Delete is added as a third choice only when showDeleteOption is set.
        final String[] options = showDeleteOption ? new String[]{ cameraString, galleryString, deleteString } : new String[]{ cameraString, galleryString };
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setNeutralButton(R.string.cancel, null)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clicks are dispatched by comparing the chosen label with each option
                        // string, so one handler serves both the two-item and three-item lists;
                        // the listener still receives the row index as which. A missing listener
                        // makes that choice only close the dialog.
                        String option = options[which];
                        if (cameraString.equals(option)) {
                            if (cameraListener != null) {
                                cameraListener.onClick(dialog, which);
                            }
                        } else if (galleryString.equals(option)) {
                            if (galleryListener != null) {
                                galleryListener.onClick(dialog, which);
                            }
                        } else if (deleteString.equals(option)) {
                            if (deleteListener != null) {
                                deleteListener.onClick(dialog, which);
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * The listener receives the index of the tapped row; Cancel closes without calling it.
     */
    public static void showListDialog(Context context, String title, DialogInterface.OnClickListener listener, String... options) {
        if (!isContextAlive(context)) { return; }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setNeutralButton(R.string.cancel, null)
                .setItems(options, listener)
                .show();
    }

    /**
     * selectedIndex marks the pre-checked item, and the same listener handles the choice.
     */
    public static void showListDialogWithSelection(Context context, String title, int selectedIndex, DialogInterface.OnClickListener listener, String... items) {
        if (!isContextAlive(context)) { return; }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setNeutralButton(R.string.cancel, null)
                .setItems(items, listener)
                .setSingleChoiceItems(items, selectedIndex, listener)
                .show();
    }


    /**
     * An Activity counts as alive until it starts finishing; any other context only needs to be
     * non-null.
     */
    private static boolean isContextAlive(Context context) {
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        }
        return context != null;
    }

    /**
     * Callbacks for the choices in showVideoActions, one per menu item.
     */
    public static interface VideoActionListener {
        public void onDownloadFullVideo();

        public void onShare();

        public void onDownloadSmallVideo();

        public void onShareSmallSquare();

        public void onShareSquare();

        public void onShareHdVideo();
    }

    public static void showVideoActions(Context context, VideoActionListener listener) {
        String downloadSmallVideo = LocalizedStrings.getString(R.string.download_small_video);
        String downloadFullVideo = LocalizedStrings.getString(R.string.download_full_video);
        String shareSquareVideo = LocalizedStrings.getString(R.string.share_square);
        String shareSmallSquareVideo = LocalizedStrings.getString(R.string.share_small_square);
        String shareHDVideo = LocalizedStrings.getString(R.string.share_hd_video);
        String share = LocalizedStrings.getString(R.string.share);
        // The argument order fixes the indices: 0 share, 1 full download, 2 small download, 3
        // small square share, 4 square share, 5 HD share. The title is empty.
        DialogUtils.showListDialog(
                context,
                "",
                (dialog, which) -> {
                    // Index 0, and any index not matched below, falls through to onShare. A null
                    // listener makes every choice only close the list.
                    if (which == 1) {
                        if (listener != null) {
                            listener.onDownloadFullVideo();
                        }
                    }
                    else if (which == 2) {
                        if (listener != null) {
                            listener.onDownloadSmallVideo();
                        }
                    }
                    else if (which == 3) {
                        if (listener != null) {
                            listener.onShareSmallSquare();
                        }
                    }
                    else if (which == 4) {
                        if (listener != null) {
                            listener.onShareSquare();
                        }
                    }
                    else if (which == 5) {
                        if (listener != null) {
                            listener.onShareHdVideo();
                        }
                    }
                    else {
                        if (listener != null) {
                            listener.onShare();
                        }
                    }
                },
                share, downloadFullVideo, downloadSmallVideo, shareSmallSquareVideo, shareSquareVideo, shareHDVideo
        );
    }

    /**
     * Builds a theme chooser with one row for each option that has an id and returns the created
     * dialog without showing it, or null for a dead context. Tapping a row reports that option to
     * themeSelectListener, then dismisses the dialog.
     */
    public static AlertDialog showThemeSelect(Context context, List<JSONObject> options, ThemeSelectListener themeSelectListener) {
        if (!isContextAlive(context)) { return null; }
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_custom_theme_list, null);

        final Dialog dialog = new AlertDialog.Builder(context)
                .setView(rootView)
                .setNeutralButton(R.string.cancel, (DialogInterface dialog1, int which) -> {
                    dialog1.dismiss();
                })
                .setOnCancelListener((DialogInterface.OnCancelListener) (DialogInterface dialog12) -> {
                    dialog12.dismiss();
                })
                .create();

        LinearLayout listContainer = rootView.findViewById(R.id.list_container);

        // Rows are 90 percent of the screen width less 8 dp, and the height is that width divided
        // by 3.7058823, rounded up. With a 1000 px screen and 8 dp equal to 16 px, the width is
        // 884 and the height is ceil(238.54) = 239.
        int listItemWidth = (int) (ScreenUtils.getScreenWidth(context) * 0.9f) - ScreenUtils.dpToPx(context, 8);
        int listItemHeight = (int) Math.ceil(listItemWidth / 3.7058823f);
        int margin = ScreenUtils.dpToPx(context, 4);

        int i = 0;
        // i advances for every option, including those skipped for lacking an id, so an added row
        // gets the top margin unless it comes from the first option.
        for (JSONObject option : options) {
            if (option.has("id")) {
                View row = LayoutInflater.from(context).inflate(R.layout.view_custom_theme_list_row, listContainer, false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(listItemWidth, listItemHeight);
                if (i > 0) {
                    layoutParams.topMargin = margin;
                }
                listContainer.addView(row, layoutParams);
                // Returns null when the key is absent, so a missing or empty URL shows the label
                // text instead of an image.
                String imageUrl = option.optString("themeCoverImageUrl", null);

                if (TextUtils.isEmpty(imageUrl)) {
                    TextView textView = row.findViewById(R.id.text_view);
                    textView.setText(option.optString("label"));
                } else {
                    CustomImageView imageView = row.findViewById(R.id.image_view);
                    if (imageView != null) {
                        // The image is requested at exactly the row size computed above.
                        imageView.loadImageSized(imageUrl, listItemWidth, listItemHeight)
                                .clearLoadCallback();
                    }

                }

                View touchFeedBackView = row.findViewById(R.id.touch_feedback_view);
                // The row's touch feedback view is the click target; the selection is reported
                // before the dialog closes.
                touchFeedBackView.setOnClickListener(view -> {
                    if (themeSelectListener != null) {
                        themeSelectListener.onThemeSelected(option);
                    }
                    dialog.dismiss();
                });
            }
            i++;
        }

        return (AlertDialog) dialog;
    }

    public interface ThemeSelectListener {
        public void onThemeSelected(JSONObject theme);
    }

    /**
     * Builds, but does not show, a dialog whose slider runs from minValue to maxValue, starting at
     * initialPos, with a text view that mirrors the current value. Returns null for a dead
     * context.
     */
    public static AlertDialog showSliderDialog(Context context, String title, int initialPos, int minValue, int maxValue, SeekBar.OnSeekBarChangeListener changeListener, final FinishCallback<Integer> finishCallback) {
        if (!isContextAlive(context)) { return null; }
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_dialog_slider, null);
        final TextView valueText = rootView.findViewById(R.id.text_view);
        valueText.setText(Integer.toString(initialPos));
        final NegativeSeekBar seekBar = rootView.findViewById(R.id.seek_bar);
        seekBar.setMin(minValue);
        seekBar.setMax(maxValue);
        seekBar.setProgress(initialPos);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Each change updates the label first and then goes to the optional caller
                // listener; the start and stop touch events are only passed on.
                valueText.setText(Integer.toString(i));
                if (changeListener != null) {
                    changeListener.onProgressChanged(seekBar, i, b);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(seekBar);
                }
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(rootView)
                .setTitle(title)
                .setPositiveButton(R.string.save, (DialogInterface dialog1, int which) -> {
                    // Save dismisses, then reports the slider's value from getProgressValue.
                    // Cancel and back-cancel only dismiss, so finishCallback is not called.
                    dialog1.dismiss();
                    if (finishCallback != null) {
                        finishCallback.onFinish(seekBar.getProgressValue());
                    }
                })
                .setNeutralButton(R.string.cancel, (DialogInterface dialog1, int which) -> {
                    dialog1.dismiss();
                })
                .setOnCancelListener((DialogInterface.OnCancelListener) (DialogInterface dialog12) -> {
                    dialog12.dismiss();
                })
                .create();


        return dialog;
    }

}
