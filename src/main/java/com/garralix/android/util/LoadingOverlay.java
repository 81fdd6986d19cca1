/*
 * Shows a loading indicator over an activity. It uses a view added to the activity's content root
 * when that view can be built, and a ProgressDialog otherwise. The constructor picks the mode:
 * afterwards exactly one of overlayView and progressDialog is set, and every other method branches
 * on whether overlayView is null. In overlay mode the visible flag guards showing and hiding;
 * showOverlay starts with the indeterminate loader, and setProgress swaps it for a bar with a
 * percent label. cancelable decides whether the close button is shown or whether the dialog can be
 * cancelled.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;

public class LoadingOverlay {

    private View overlayView;
    private ProgressDialog progressDialog;
    /**
     * Only the overlay path changes this flag, so in dialog mode isVisible always returns false.
     */
    boolean visible;
    boolean cancelable;
    private TextView progressText;
    private ContentLoadingProgressBar progressBar;
    private View loader;
    private View closeButton;
    private View progressBarContainer;

    public LoadingOverlay(Context context) {
        this(context, true);
    }

    public LoadingOverlay(Context context, boolean cancelable) {
        this.cancelable = cancelable;
        if (context != null) {
            View view = ContextUtils.getActivity(context).findViewById(android.R.id.content);
            // Only a ViewGroup content root can host the overlay; any other root leads to the
            // dialog fallback.
            if (view != null && view instanceof ViewGroup) {
                try {

                    if (AndroidVersions.lollipopOrLater) {
                        overlayView = LayoutInflater
                              .from(context)
                              .inflate(R.layout.view_white_overlay, null);
                    } else {
                        overlayView = LayoutInflater
                              .from(context)
                              .inflate(R.layout.view_white_overlay_compat, null);
                    }

                    progressBarContainer = overlayView.findViewById(R.id.progress_bar_container);
                    progressText =  overlayView.findViewById(R.id.text_view_progress);
                    progressBar =  overlayView.findViewById(R.id.progress_bar);
                    loader = overlayView.findViewById(R.id.loader);
                    // The overlay starts hidden, which matches visible being false, and only
                    // show() reveals it.
                    overlayView.setVisibility(View.GONE);
                    overlayView.setAlpha(1);
                    closeButton = overlayView.findViewById(R.id.btn_close);
                    if (cancelable) {
                        closeButton.setVisibility(View.VISIBLE);
                    } else {
                        closeButton.setVisibility(View.GONE);
                    }

                    ((ViewGroup) view).addView(overlayView);
                } catch (Throwable err) {
                    ErrorLogger.log(err);
                    // Resetting to null means a failure after inflation, for example in addView,
                    // still leaves the object in dialog mode instead of holding a detached view.
                    overlayView = null;
                }
            }
        }
        if (overlayView == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(cancelable);
            progressDialog.setMessage(LocalizedStrings.getString(R.string.loading, new Object[0]));
        }
    }

    public void show() {
        show(null);
    }

    public void show(final DialogInterface.OnCancelListener cancelListener) {
        if (overlayView != null) {
            showOverlay();
            // With a listener, the close button dismisses and then calls onCancel with a null
            // DialogInterface, because no dialog exists in overlay mode. Listeners must not use
            // that argument.
            if (cancelListener != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        if (cancelListener != null) {
                            cancelListener.onCancel(null);
                        }
                    }
                });
            } else {
                // Without a listener, the close button only dismisses, and any click listener on
                // the overlay itself is cleared.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoadingOverlay.this.dismiss();
                    }
                });
                overlayView.setOnClickListener(null);
            }
        } else {
            // In dialog mode the listener goes to the dialog itself; passing null clears a
            // listener set by an earlier show.
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.show();
        }
    }

    public void cancel() {
        // Dismisses first, then fires the close button's listener. That listener dismisses again,
        // which does nothing because visible is already false, and then calls any cancel listener.
        // In dialog mode closeButton is null, so only dismiss runs and the dialog's
        // OnCancelListener is not called.
        dismiss();
        if( closeButton != null ) {
            closeButton.callOnClick();
        }
    }

    public void dismiss() {
        try {
            // Acts only when there is an overlay, or a dialog that is currently showing.
            if (overlayView != null || (progressDialog != null && progressDialog.isShowing())) {
                Context context;
                if (overlayView != null) {
                    context = overlayView.getContext();
                } else {
                    context = progressDialog.getContext();
                }
                // Nothing is hidden when the context is missing or the owning activity is already
                // finishing.
                if (context == null) {
                    return;
                } else if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                if (overlayView != null) {
                    hideOverlay();
                } else {
                    progressDialog.dismiss();
                }
            }
        } catch (Throwable err) {
            // Any failure while hiding is logged and swallowed, so dismiss never throws to its
            // caller.
            ErrorLogger.log(err);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    private void hideOverlay() {
        if (visible) {
            visible = false;
            overlayView.setVisibility(View.GONE);
        }
    }


    private void showOverlay() {
        if (!visible) {
            visible = true;

            // Each fresh show resets to the indeterminate loader and hides a progress bar left
            // over from an earlier setProgress. A repeated showOverlay while visible changes
            // nothing.
            if (loader.getVisibility() != View.VISIBLE) {
                loader.setVisibility(View.VISIBLE);
            }

            if (progressBarContainer.getVisibility() != View.GONE) {
                progressBarContainer.setVisibility(View.GONE);
            }

            overlayView.setVisibility(View.VISIBLE);
        }
    }

    public void setProgress(int progress) {
        // Ignored in dialog mode. It also does not make a hidden overlay visible; it only switches
        // the overlay's content to the bar.
        if (overlayView != null) {
            if (loader.getVisibility() != View.GONE) {
                loader.setVisibility(View.GONE);
            }

            if (progressBarContainer.getVisibility() != View.VISIBLE) {
                progressBarContainer.setVisibility(View.VISIBLE);
            }

            progressBar.setProgress(progress);
            // For example, 42 sets the bar to 42 and the label to "42%".
            progressText.setText(progress + "%");
        }
    }
}
