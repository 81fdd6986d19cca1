/*
 * Static view helpers shared by the app's screens. They size images and grid cells from the
 * display metrics, restyle follow buttons and toolbar titles, connect an emoji popup to a text
 * field, fill a top-searches strip from the session cache and then from the network, and turn a
 * metrics summary into a twelve-month bar chart. Several values are kept in static fields that are
 * filled on first use and then reused. Most image heights come from a width divided by 1.3333334,
 * a 4:3 shape. computeAlignedSize rounds widths to multiples of 8 before the height is derived.
 */
package com.garralix.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.emojicon.EmojiAdapters;
import com.garralix.android.emojicon.EmojiGridView;
import com.garralix.android.emojicon.model.EmojiItem;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconFontDrawable;
import com.garralix.android.views.components.IconTextView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewUtils {
    /**
     * A point whose y is the toolbar height in pixels and whose x is 0. It is resolved once, when
     * the class is first loaded.
     */
    static Point toolbarSizePoint = new Point(0, ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size));
    /**
     * These are lazily filled caches. cachedGridColumnWidth uses -1 to mean not yet computed, and
     * the other fields use 0. Once a value is stored, later calls reuse it and do not read the
     * resources or display metrics again.
     */
    static int cachedGridColumnWidth = -1, halfSpacing, minImageWidth, scrollContainerPadding, cachedGridItemWidth, cachedOrientation, innerContainerPadding;
    /**
     * Resolved from a string resource on the first applyInnerContainerStyle call, then reused.
     */
    static String innerContainerTag;

    /**
     * A pool that holds at most 20 idle builders and can be shared across threads. Only
     * recycleSpannableBuilder puts builders into it, and obtainSpannableBuilder takes them out.
     */
    private static final androidx.core.util.Pools.SynchronizedPool<SpannableStringBuilder> spannableBuilderPool = new androidx.core.util.Pools.SynchronizedPool<>(20);
    /**
     * addSurfaceCallback reports to this interface when a SurfaceView or TextureView surface is
     * first ready, or when its size changes.
     */
    public interface SurfaceCallback {
        void onSurfaceReady();
        void onSurfaceResized();
    }
    /**
     * A mutable width and height in pixels. The optional label is read only by toString.
     */
    public static class Size {
        String description;
        public int width;
        public int height;

        /**
         * description is assigned only after the chained constructor returns, so it gets
         * Object.toString of this instance. toString then prints something like
         * ClassName@hash[120x90].
         */
        public Size (int width, int height) {
            this(null, width, height);
            description = super.toString();
        }

        public Size (String description, int width, int height) {
            this.description = description;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            // If the three-argument constructor was given a null description, this prints
            // "null[WxH]".
            return description + "[" + width + "x" + height + "]";
        }
    }

    /**
     * The largest elevation attachScrollTranslation gives its target. It is read from resources
     * when the class loads.
     */
    public static final int toolbarElevation = ResourceUtils.getDimensionPixelSize(R.dimen.default_toolbar_elevation);
    /**
     * The distance slideMainContainer moves the container. It is loaded from resources on the
     * first call.
     */
    static int animatedButtonSize = 0;

    /**
     * Every listener added by attachScrollTranslation shares this value. The first onScrolled call
     * fills it from getActionBarHeight while it is still 0.
     */
    public static int scrollThreshold = 0;

    /**
     * The int is passed unchanged to Window.setStatusBarColor, so it is read as an ARGB colour.
     * Nothing happens for a null activity or on releases before Lollipop.
     */
    public static void setStatusBarColor2(Activity activity, int size) {
        if (activity == null) { return; }
        if (AndroidVersions.lollipopOrLater) {
            activity.getWindow().setStatusBarColor(size);
        }
    }

    /**
     * Works like setStatusBarColor2: the int goes unchanged to Window.setNavigationBarColor as an
     * ARGB colour. Nothing happens for a null activity or before Lollipop.
     */
    public static void setNavigationBarColor2(Activity activity, int size) {
        if (activity == null) { return; }
        if (AndroidVersions.lollipopOrLater) {
            activity.getWindow().setNavigationBarColor(size);
        }
    }

    /**
     * The string resource picks the icon-font glyph and the colour resource tints it. The
     * resulting drawable replaces the FAB's current image.
     */
    public static void setFabIcon(Context context, FloatingActionButton fab, @StringRes int iconVal, @ColorRes int iconColor) {
        IconFontDrawable drawable = new IconFontDrawable(context, iconVal)
                .setColorRes(iconColor);
        fab.setImageDrawable(drawable);
    }

    /**
     * Uses the plus glyph in white.
     */
    public static void setDefaultFabIcon(Context context, FloatingActionButton fab) {
        setFabIcon(context, fab, R.string.icon_plus, R.color.white);
    }

    /**
     * Acts only on a non-null view and locale, and only on JellyBean MR2 or later. It also skips
     * the call when the view already has the locale's direction. The value from getTextDirection
     * is passed to setLayoutDirection, so it is used as a View layout-direction constant.
     */
    public static void applyLayoutDirection(View view, LocaleInfo localeInfo) {
        if (localeInfo != null
            && AndroidVersions.isJellyBeanMr2OrLater()
            && view != null
            && view.getLayoutDirection() != localeInfo.getTextDirection()) {
                view.setLayoutDirection(localeInfo.getTextDirection());
        }
    }

    /**
     * optString gives an empty string when the key is missing. jsonObj itself must not be null.
     * The tag is turned into a LocaleInfo and passed to applyLayoutDirection, which does nothing
     * when that result is null.
     */
    public static void applyLayoutDirectionFromJson(View parent, JSONObject jsonObj, String isoCodeKey) {
        String isoCode = jsonObj.optString(isoCodeKey);
        LocaleInfo localeInfo = LocaleInfo.forLanguageTag(isoCode);

        ViewUtils.applyLayoutDirection(parent, localeInfo);
    }

    /**
     * Adds getTop of the view and of each ancestor, and stops once the parent is the root view.
     * The root's own top is never added. Example: a view at top 40, inside a container at top 100
     * whose parent is the root, gives 140. A view with no parent has itself as root, so the
     * recursion gets null and adds 0.
     */
    public static int getAbsoluteTop(View view) {
        if (view == null) {
            return 0;
        }
        int top = view.getTop();
        if (view.getParent() == view.getRootView()) {
            return top;
        } else {
            View parentView = (View) view.getParent();
            return top + getAbsoluteTop(parentView);
        }
    }

    /**
     * The overloads all lead to the four-argument version. It defaults to not outlined and a null
     * locale.
     */
    public static void setFollowButton(View followButton, boolean followed) {
        setFollowButton(followButton, followed, null);
    }

    public static void setFollowButton(View followButton, boolean followed, LocaleInfo localeInfo) {
        setFollowButton(followButton, followed, false, localeInfo);
    }

    public static void setFollowButton(View followButton, boolean followed, boolean outlined) {
        setFollowButton(followButton, followed, outlined, null);
    }

    /**
     * In the followed state the view gets an outline background (the white outline when outlined)
     * and the "following" text. In the unfollowed state it gets the filled follow background and
     * the "follow" text.
     */
    public static void setFollowButton(View followButton, boolean followed, boolean outlined, LocaleInfo localeInfo) {

        // This outline choice applies only to the followed state. The unfollowed state always uses
        // nonOutlineResId.
        int backgroundResId = outlined ? R.drawable.button_follow_outline_white : R.drawable.button_follow_outline;
        int textColorResId = outlined ? R.color.white : R.color.follow_button_color;
        // Both branches give white, so unfollowed text is white whether or not outlined is set.
        int textFollowedColorResId = outlined ? R.color.white : R.color.white;
        int nonOutlineResId = R.drawable.button_follow;

        // Padding is read before setBackgroundResource, because setting a background drawable can
        // replace the view's padding with the drawable's own. The saved values are put back at the
        // end of the method.
        int paddingLeft = followButton.getPaddingLeft();
        int paddingTop = followButton.getPaddingTop();
        int paddingRight = followButton.getPaddingRight();
        int paddingBottom = followButton.getPaddingBottom();

        // Button extends TextView, so a Button also takes the TextView branches here and below.
        boolean isTextView = TextView.class.isInstance(followButton);

        if (isTextView) {
            ((TextView) followButton).setTypeface(FontProvider.getLocalizedRoundedTypeface(followButton.getContext()));
        } else if (Button.class.isInstance(followButton)) {
            ((Button) followButton).setTypeface(FontProvider.getLocalizedRoundedTypeface(followButton.getContext()));
        }

        // Both labels are looked up for the given locale. A null locale is passed on to
        // LocalizedStrings as it is.
        String followText = LocalizedStrings.getLocalizedString(localeInfo, R.string.follow);
        String followingText = LocalizedStrings.getLocalizedString(localeInfo, R.string.following);

        // Elevation is set to zero, so the button draws no shadow in either state.
        ViewCompat.setElevation(followButton, 0f);

        if (followed) {
            followButton.setBackgroundResource(backgroundResId);
            if (isTextView) {
                TextView followButtonTextView = (TextView) followButton;
                followButtonTextView.setTextColor(ResourceUtils.getColor(textColorResId));
                followButtonTextView.setText(followingText);
            } else if (Button.class.isInstance(followButton)) {
                Button followButtonButton = (Button) followButton;
                followButtonButton.setTextColor(ResourceUtils.getColor(textColorResId));
                followButtonButton.setText(followingText);
            }
        } else {
            followButton.setBackgroundResource(nonOutlineResId);
            if (isTextView) {
                TextView followButtonTextView = (TextView) followButton;
                followButtonTextView.setTextColor(ResourceUtils.getColor(textFollowedColorResId));
                followButtonTextView.setText(followText);
            } else if (Button.class.isInstance(followButton)) {
                Button followButtonButton = (Button) followButton;
                followButtonButton.setTextColor(ResourceUtils.getColor(textFollowedColorResId));
                followButtonButton.setText(followText);
            }
        }

        // Puts back the padding saved before the background change.
        followButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public static void applyToolbarTitleStyle(androidx.appcompat.widget.Toolbar toolbar,
                                              CharSequence title) {
        applyToolbarTitleStyle(toolbar, title, null);
    }

    /**
     * Only the early return depends on the title argument. The title TextView is matched against
     * toolbar.getTitle(), so the toolbar's own title must already be set. Any exception is logged
     * and swallowed, which leaves the toolbar unstyled.
     */
    public static void applyToolbarTitleStyle(androidx.appcompat.widget.Toolbar toolbar,
                                              CharSequence title, Integer textColor) {

        try {
            boolean titleEmpty = TextUtils.isEmpty(title);
            if (titleEmpty) {
                return;
            }

            // Only direct children are searched. The first TextView whose text equals the toolbar
            // title gets the style, and the loop stops there.
            for (int i = 0; i < toolbar.getChildCount(); i++){
                View v = toolbar.getChildAt(i);
                // the title view is the TextView whose text equals the toolbar title
                if(v != null && TextView.class.isInstance(v)){
                    TextView tv = (TextView) v;

                    Typeface typeface = FontProvider.getLocalizedRoundedTypeface(toolbar.getContext());

                    // equals compares CharSequence objects. A styled title whose class differs
                    // from the TextView's text may therefore not match, and then no child is
                    // styled.
                    CharSequence titleVal = toolbar.getTitle();
                    if (tv.getText().equals(titleVal)) {
                        tv.setTypeface(typeface);
                        // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns
                        // pixels. Passing the value as SP would scale it a second time.
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimensionPixelSize(R.dimen.text_size_medium));

                        if (textColor != null) {
                            tv.setTextColor(textColor);
                        }

                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returns 5 columns when DeviceUtils.isTablet reports a tablet, and 3 otherwise.
     */
    public static int getColumnCount(Context context) {
        int columnCount = DeviceUtils.isTablet(context) ? 5 : 3;
        return columnCount;
    }

    /**
     * Tries the laid-out width first, then the measured width. If the view was never measured, it
     * calls measure(0, 0), which means UNSPECIFIED specs. The last fallback is LayoutParams.width,
     * which can be MATCH_PARENT (-1) or WRAP_CONTENT (-2), so the result can be negative.
     */
    public static int getViewWidth(View view) {
        int finalWidth = view.getWidth();
        if (finalWidth <= 0) {
            if (view.getMeasuredWidth() <= 0) {
                view.measure(0, 0);
            }
            finalWidth = view.getMeasuredWidth();
        }

        if (finalWidth <= 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                finalWidth = params.width;
            }
        }

        return finalWidth;
    }

    /**
     * Uses the same fallbacks as getViewWidth, except it never calls measure. An unmeasured view
     * therefore goes straight to LayoutParams.height, which may be -1 or -2.
     */
    public static int getViewHeight(View view) {
        int finalHeight = view.getHeight();

        if (finalHeight <= 0) {
            finalHeight = view.getMeasuredHeight();
        }

        if (finalHeight <= 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                finalHeight = params.height;
            }
        }

        return finalHeight;
    }

    /**
     * The padding is needed only when the goal lies below the screen height minus one list item.
     * Example: screen 1920, item height 300, inset 16 gives a limit of 1620. A heightToGoal of
     * 1700 yields 16 + 300 + 16 = 332, and 1500 yields 0.
     */
    public static int getKeyboardPadding(final Context context, int heightToGoal) {
        int keyboardPadding;
        int heightOffset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        Size itemSize = getHorizontalListItemSize(context);
        final int fullHeightLessButtonHeight = ScreenUtils.getDisplayMetrics(context).heightPixels - itemSize.height;
        if (heightToGoal > fullHeightLessButtonHeight) {
            keyboardPadding = heightOffset + itemSize.height + heightOffset;
        } else {
            keyboardPadding = 0;
        }
        return keyboardPadding;
    }

    /**
     * Adds the toolbar dimension and a quarter inset, both in pixels.
     */
    public static int getToolbarTotalHeight(Context context) {
        return ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size)
                + ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
    }

    /**
     * Fits seven images across the screen.
     */
    public static Size getDefaultImageSize(Context context, int padding) {
        return getImageSize(context, padding, 7);
    }

    /**
     * The subtraction and division are integer maths, so the width is already truncated before
     * Math.round sees it. Example: width 1080, padding 12, divisor 7 gives (1080 - 60) / 7 = 145
     * wide. The height is round(145 / 1.3333334) = 109.
     */
    public static Size getImageSize(Context context, int padding, final int divisor) {
        int imageWidth = Math.round((ScreenUtils.getDisplayMetrics(context).widthPixels - padding * 5) / divisor);
        int imageHeight = Math.round(imageWidth / 1.3333334f);
        return new Size(imageWidth, imageHeight);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLandscapeTablet(Context context) {
        final boolean isLandscape = isLandscape(context);
        // True only when the device is both landscape and a tablet. In that branch the ternary
        // returns isLandscape, which is true.
        return isLandscape && DeviceUtils.isTablet(context) ? isLandscape : false;
    }

    /**
     * Removes the padding from both sides, then derives a 4:3 height. Example: 400 with padding 10
     * gives 380 wide and 285 high.
     */
    public static Size getImageSizeWithPadding(Context context, int imageWidth, final int padding) {
        imageWidth = imageWidth - (padding * 2);
        float heightMeasure = imageWidth / 1.3333334f;
        int height = Math.round(heightMeasure);
        return new Size(imageWidth, height);
    }

    /**
     * There are three cases. Landscape tablets fit to the screen height. Other landscape devices
     * use the screen height as the width. Portrait uses the screen width. The padding is taken off
     * twice in each case.
     */
    public static Size getImageSizeForOrientation(Context context, int padding) {
        int width;
        int height;
        boolean isLandscapeTablet = isLandscapeTablet(context);
        if (isLandscapeTablet) {
            // On a landscape tablet the height is the limit and the width is derived from it.
            // Example: heightPixels 1200, padding 20 gives 1160 high and round(1160 * 1.3333334) =
            // 1547 wide.
            height = ScreenUtils.getDisplayMetrics(context).heightPixels - (padding * 2);
            width = Math.round(height * 1.3333334f);
            return new Size(width, height);
        }
        boolean isLandscape = isLandscape(context);
        if (isLandscape) {
            // In landscape, heightPixels is the short side, so using it as the width keeps the
            // derived height within the screen.
            width = ScreenUtils.getDisplayMetrics(context).heightPixels - (padding * 2);
            height = Math.round(width / 1.3333334f);
            return new Size(width, height);
        } else {
            // Example: a portrait width of 1080 with padding 20 gives 1040 wide and 780 high.
            width = ScreenUtils.getDisplayMetrics(context).widthPixels - (padding * 2);
            height = Math.round(width / 1.3333334f);
            return new Size(width, height);
        }
    }
    public static int getActionBarHeight(Context context) {
        // Calculate ActionBar height
        TypedArray tv = context.obtainStyledAttributes( new int[] {
                android.R.attr.actionBarSize
        });
        // getDimension returns pixels as a float. The cast drops the fraction, and the value is 0
        // if the theme lacks the attribute.
        int actionBarHeight = (int) tv.getDimension(0, 0);
        // A fixed 10 pixels is added whatever the density. The TypedArray is recycled only after
        // the value has been read.
        actionBarHeight += 10;
        tv.recycle();
        return actionBarHeight;
    }

    /**
     * Returns the TextView, or null when the id is not in view. If the view is found, jsonObject
     * must not be null. optString gives defaultValue when the attribute is missing.
     */
    public static TextView setOptionalText(View view,
                                           int viewId, JSONObject jsonObject,
                                           String attributeName, String defaultValue) {
        TextView addressTextView = (TextView)view.findViewById(viewId);
        if (addressTextView != null) {
            String note = jsonObject.optString(attributeName, defaultValue);
            addressTextView.setText(note);
        }
        return addressTextView;
    }

    /**
     * On API 16 and later it uses removeOnGlobalLayoutListener. Earlier releases only have the
     * deprecated removeGlobalOnLayoutListener.
     */
    public static void removeGlobalLayoutListener(View view, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (AndroidVersions.isSdkAtLeast(16)) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            //noinspection deprecation
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Builds the popup and wires four listeners: dismiss, keyboard, emoji pick and backspace. It
     * also sets click listeners on input and smileIcon, replacing any click listener either had.
     * The smile icon switches between a smile glyph and a keyboard glyph to show which panel a tap
     * will bring up.
     */
    public static EmojiAdapters createEmojiPopup(final Context context, View root,
                                                 final IconTextView smileIcon,
                                                 final EditText input) {
        final EmojiAdapters popup = new EmojiAdapters(root, context);
        popup.setBackgroundDrawable(null);
        popup.init();

        // Any dismissal, from any path, resets the icon to the smile glyph.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                smileIcon.setText(R.string.icon_smile_o);
            }
        });

        popup.setPopupCallback(new EmojiAdapters.PopupCallback() {
            @Override
            public void onKeyboardClosed() {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }

            @Override
            public void onKeyboardHeightChanged(int height) {

            }
        });

        // Tapping the text field closes the emoji popup if it is showing.
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });

        popup.setEmojiCallback(new EmojiGridView.EmojiCallback() {
            @Override
            public void onEmojiSelected(EmojiItem item) {
                if (input == null || item == null) {
                    return;
                }

                // insert at the cursor or replace the selection
                int start = input.getSelectionStart();
                int end = input.getSelectionEnd();

                if(start < 0)
                    input.append(item.getEmoji());
                else
                    input.getText().replace(Math.min(start, end),
                            Math.max(start, end),
                            item.getEmoji(), 0,
                            item.getEmoji().length()
                    );
            }
        });

        popup.setBackspaceListener(new EmojiAdapters.BackspaceListener() {
            @Override
            public void onBackspaceClick(View v) {
                // A single key-down DEL event sent to the field removes a character, the same way
                // a keyboard backspace does.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
                input.dispatchKeyEvent(event);
            }
        });

        // With the popup hidden and the keyboard open, the tap closes the keyboard and shows the
        // keyboard glyph. With both hidden, it focuses the field, opens the emoji panel and the
        // keyboard, and shows the smile glyph. With the popup showing, the tap dismisses it.
        smileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!popup.isShowing()) {
                    if (popup.isKeyboardOpen()) {
                        popup.closeKeyboard();
                        smileIcon.setText(R.string.icon_keyboard_o);
                    } else {
                        input.setFocusableInTouchMode(true);
                        input.requestFocus();
                        popup.showEmojiPanel();
                        InputMethodUtils.showKeyboard(context, input);
                        smileIcon.setText(R.string.icon_smile_o);
                    }
                } else {
                    popup.dismiss();
                }
            }
        });
        return popup;
    }

    /**
     * The view must already have LayoutParams. Its width is changed in place without calling
     * setLayoutParams. Padding changes only at the top and bottom and keeps the existing left and
     * right values.
     */
    public static void applyContainerWidth(Context context, View view, boolean addPadding) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = DeviceUtils.getContainerMaxWidth();

        if (innerContainerPadding == 0) {
            // The padding dimension is read once and cached in the static field.
            innerContainerPadding = ResourceUtils.getDimensionPixelSize(R.dimen.inner_container_padding);
        }
        if (addPadding) {
            view.setPadding(view.getPaddingLeft(), innerContainerPadding, view.getPaddingRight(), innerContainerPadding);
        }
    }

    public static void applyInnerContainerStyle(Context context, ViewGroup parentView, boolean addPadding) {
        if (innerContainerTag == null) {
            innerContainerTag = LocalizedStrings.getString(R.string.tag_inner_container);
        }
        applyContainerStyle(context, parentView, addPadding, innerContainerTag);
    }

    /**
     * Handles each descendant whose tag equals tag. Scrolling containers keep their full width and
     * are centred with left and right padding, so they can still scroll edge to edge. Other views
     * get the maximum container width when the tablet is wider than it. Otherwise they get
     * MATCH_PARENT.
     */
    public static void applyContainerStyle(Context context, ViewGroup parentView, boolean addPadding, String tag) {
        boolean hasLimitedWidth = DeviceUtils.isTabletWiderThanContainer(context);
        final ArrayList<View> childList = findViewsByTag(parentView, tag);

        for (View view : childList) {
            if (RecyclerView.class.isInstance(view)
                    || SwipeRefreshLayout.class.isInstance(view)
                    || ScrollView.class.isInstance(view)) {

                // for recycler scrolling container, calculate the center container
                // padding and add it to the right and left.
                if (scrollContainerPadding == 0) {
                    // Each side gets half of the leftover width. Example: screen 1600 and
                    // container 1000 give 300 on each side. The value is cached, so it reflects
                    // the screen width at the first call.
                    int screenWidth = ScreenUtils.getDisplayMetrics(context).widthPixels;
                    int containerWidth = DeviceUtils.getContainerMaxWidth();
                    scrollContainerPadding = (screenWidth - containerWidth) / 2;
                }
                if (hasLimitedWidth) {
                    view.setPadding(scrollContainerPadding, view.getPaddingTop(), scrollContainerPadding, view.getPaddingBottom());
                } else {
                    view.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());
                }
            } else if (hasLimitedWidth) {
                applyContainerWidth(context, view, addPadding);
            } else {
                // Changed in place, like applyContainerWidth, so the view must already have
                // LayoutParams.
                view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
    }

    /**
     * A depth-first search. Matches inside a ViewGroup are added before the group itself, and the
     * root is never tested. Tags are compared with equals, so only a tag equal to the given string
     * matches.
     */
    public static ArrayList<View> findViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> viewList = new ArrayList<>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                viewList.addAll(findViewsByTag((ViewGroup) child, tag));
            }
            Object value = child.getTag();
            if (value != null
                && value.equals(tag)) {
                viewList.add(child);
            }
        }
        return viewList;
    }

    /**
     * The result is cached after the first call. The column count comes from the application
     * instance, while the screen width comes from the given context. Example: width 1080, 3
     * columns, spacing 4 gives (1080 - 16) / 3 = 354 with integer division.
     */
    public static int getGridColumnWidth(Context context) {
        if (cachedGridColumnWidth == -1) {
            int columnCount = getColumnCount(CraftApplication.requireInstance());
            int spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_eights);
            int screenWidth = ScreenUtils.getScreenWidth(context);
            cachedGridColumnWidth = (screenWidth - ((columnCount +1) * spacing)) / columnCount;
        }
        return cachedGridColumnWidth;
    }

    /**
     * First it adds up to 24 cached queries to the strip on the calling thread. It then requests
     * 96 queries from the API. On a non-empty result it stores them in the session and the
     * application, broadcasts the refresh, updates rows in place or inflates new ones, and passes
     * the response to callback.
     */
    public static void loadTopSearches(final Activity activity, final View snippetView, final HttpCallback callback) {
        final int FETCH_TOP_SEARCHES_COUNT = 96;
        final View scrollView = snippetView.findViewById(R.id.top_searches_scroll_view);
        final LinearLayout innerContainer = (LinearLayout) snippetView.findViewById(R.id.top_searches_inner_container);

        // Clears rows from an earlier call so they do not pile up under the new ones.
        innerContainer.removeAllViews();

        LayoutInflater inflater = activity.getLayoutInflater();
        final JSONArray topSearchesArray = SessionManager
                .getInstance().getTopSearchesArray();

        // add cached results first.
        if (topSearchesArray != null) {
            // When AppFlags.enabled is set, the cached rows are skipped and only the network result
            // is shown.
            boolean disableTopSearchesCache = AppFlags.enabled;
            if (!disableTopSearchesCache) {
                int queryCount = topSearchesArray.length();
                // The strip shows at most 24 queries, whether they come from the cache or the
                // network.
                final int styleChangePosition = 24;
                if (queryCount > styleChangePosition) {
                    queryCount = styleChangePosition;
                }
                if (queryCount > 0) {
                    scrollView.setVisibility(View.VISIBLE);
                    for (int i = 0; i < queryCount; i++) {
                        final JSONObject queryObj = topSearchesArray.optJSONObject(i);

                        if (queryObj != null) {
                            final ViewGroup topSearchLayout = (ViewGroup) inflater.inflate(R.layout.view_top_search_text_view, null, false);
                            if (i == 0) {
                                // Only the first row gets a 15dp start padding. Its top and bottom
                                // padding are set to 0 and its right padding is kept.
                                topSearchLayout.setPadding(ScreenUtils.dpToPx(topSearchLayout.getContext(), 15), 0, topSearchLayout.getPaddingRight(), 0);
                            }

                            final TextView topSearchTextView = (TextView) topSearchLayout.getChildAt(0);

                            String query = queryObj.optString("query");
                            query =  AppTextUtils.capitalizeWords(query);
                            topSearchTextView.setText(query);

                            // The listener stores the row index and reads the query from the
                            // session at click time, not from the text shown.
                            setTopSearchClickListener(activity, i, topSearchLayout, topSearchTextView);
                            innerContainer.addView(topSearchLayout);
                        }
                    }
                }
            }
        }

        final AsyncLayoutInflater asyncInflater = new AsyncLayoutInflater(activity);

        // The request is made uncached and sends "size" = 96.
        Api.getUncached("/api/search/top-queries.json", "size", FETCH_TOP_SEARCHES_COUNT)
                .enqueue(new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                try {
                    JSONArray resultArray = response.getResultArray();
                    final JSONObject extras = response.getExtras();
                    JSONArray newQueriesArray = null;
                    // Null entries are skipped, so newQueriesArray holds only objects. It stays
                    // null when the response has none.
                    if (resultArray != null && resultArray.length() > 0) {
                        int resultCount = resultArray.length();
                        for (int i = 0; i < resultCount; i++) {
                            final JSONObject queryObj = resultArray.optJSONObject(i);
                            if (queryObj != null) {
                                if (newQueriesArray == null) {
                                    newQueriesArray = new JSONArray();
                                }
                                // Images are preloaded only for the first 11 queries, and only
                                // when AppFlags.enabled is set.
                                if (AppFlags.enabled && i < 11) {
                                    // The same grid column width is used for both preload
                                    // dimensions.
                                    int imageWidth = ViewUtils.getGridColumnWidth(activity);
                                    JSONObject mediaObject = RelatedQueryUtils.getOrCreateMedia(LocaleInfo.getDefault(), queryObj);
                                    CustomImageView.preloadUrl(
                                            activity,
                                            true,
                                            mediaObject.optString("url"), imageWidth, imageWidth, false);
                                }
                                newQueriesArray.put(queryObj);
                            }
                        }
                    }
                    if (newQueriesArray != null && newQueriesArray.length() > 0) {
                        // Once stored, later clicks on every row look up their index in this new
                        // array.
                        SessionManager
                                .getInstance().setTopSearches(newQueriesArray);
                        ArrayList<JSONObject> jsonObjectArray = JsonResponseUtils.toJsonObjectList(newQueriesArray);
                        CraftApplication.requireInstance().jsonObjects = jsonObjectArray;
                        BroadcastManagerHelper.triggerTopQueriesRefreshed(activity);

                        int newQueryCount = newQueriesArray.length();
                        final int styleChangePosition = 24;
                        if (newQueryCount > styleChangePosition) {
                            newQueryCount = styleChangePosition;
                        }
                        int oldQueryCount = innerContainer.getChildCount();
                        // adjust query count if needed
                        newQueryCount = Math.max(newQueryCount, oldQueryCount);
                        for (int i = 0; i < newQueryCount; i++) {
                            final JSONObject queryObj = newQueriesArray.optJSONObject(i);

                            final String query;
                            if (queryObj != null) {
                                query = AppTextUtils.capitalizeWords(queryObj.optString("query"));
                                if (oldQueryCount > i) {
                                    // update content.
                                    TextView textView = (TextView) innerContainer.getChildAt(i).findViewById(R.id.top_search_text);
                                    if (queryObj != null) {
                                        textView.setVisibility(View.VISIBLE);
                                        textView.setText(query);
                                    } else {
                                        textView.setVisibility(View.GONE);
                                    }
                                } else if (queryObj != null) {
                                    // The loop index is copied into a final variable so the
                                    // inflate callback can use it.
                                    final int index = i;
                                    // add if content does not exist
                                    asyncInflater.inflate(R.layout.view_top_search_text_view, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                                        @Override
                                        public void onInflateFinished(View view, int resid, ViewGroup parent) {
                                            TextView textView = (TextView) view.findViewById(R.id.top_search_text);
                                            textView.setText(query);

                                            setTopSearchClickListener(activity, index, view, textView);
                                            innerContainer.addView(view, index);
                                        }
                                    });
                                }
                            } else if (oldQueryCount > i) {
                                innerContainer.getChildAt(i).setVisibility(View.GONE);
                            }
                        }

                        // The strip is made visible even when the cached rows were skipped.
                        scrollView.setVisibility(View.VISIBLE);

                        if (callback != null) {
                            callback.onResponse(response);
                        }

                        // The "track" object gets the canonical fields before it is broadcast. A
                        // JSONException from put is caught below, which logs it and calls
                        // callback.onComplete.
                        if (extras != null) {
                            final JSONObject trackObj = extras.optJSONObject("track");
                            if (trackObj != null) {
                                trackObj.put("canonical", extras.optString("canonical"));
                                trackObj.put("canonicalUrl", extras.optString("canonicalUrl"));
                                BroadcastManagerHelper.triggerTopQueriesUpdated(activity, trackObj);
                            }
                        }
                    } else if (topSearchesArray == null || topSearchesArray.length() <= 0) {
                        CraftApplication.requireInstance().jsonObjects = new ArrayList<>();
                        scrollView.setVisibility(View.GONE);
                        if (callback != null) {
                            callback.onComplete(response);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    if (callback != null) {
                        callback.onComplete(response);
                    }
                }
            }

            @Override
            public void onComplete(ApiResponse response) {
                if (topSearchesArray == null || topSearchesArray.length() <= 0) {
                    scrollView.setVisibility(View.GONE);
                }
                if (callback != null) {
                    callback.onComplete(response);
                }
            }
        });
    }

    /**
     * At click time the index is checked against the session's current array. If it is out of
     * range, the click does nothing. The query is lowercased. HomeActivity searches in place. Any
     * other activity launches search results and logs an analytics event.
     */
    public static void setTopSearchClickListener(final Activity activity, final int index, View topSearchLayout, final TextView topSearchTextView) {
        topSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final JSONArray topSearchesArray = SessionManager
                        .getInstance().getTopSearchesArray();
                if (topSearchesArray != null && index < topSearchesArray.length()) {
                    final JSONObject queryObj = topSearchesArray.optJSONObject(index);
                    String query = queryObj.optString("query");
                    query = query.toLowerCase();
                    boolean instance = HomeActivity.class.isInstance(activity);
                    if (instance) {
                        ((HomeActivity)activity).searchFor(query, "homecategories");
                    } else {
                        SearchResultsActivity.launch(activity, query);
                        AnalyticsHelper.trackEventAsync("Search Results", "query", query, "From", "homecategories");
                    }
                }
            }
        });
    }

    public static void showOneHideOther(View viewToShow, View viewToHide) {
        viewToShow.setVisibility(View.VISIBLE);
        viewToHide.setVisibility(View.GONE);
    }

    /**
     * Only a non-null Activity that is finishing gives true. A ContextWrapper around an activity
     * is not an Activity instance, so it gives false.
     */
    public static boolean isContextFinishing(Context context) {
        boolean isFinishing = false;

        if (context != null && Activity.class.isInstance(context) && ((Activity) context).isFinishing()) {
            isFinishing = true;
        }

        return isFinishing;
    }

    /**
     * Adds a one-shot listener for a SurfaceView or a TextureView. Any other view type is ignored.
     * callback may be null, in which case the events are consumed silently.
     */
    public static void addSurfaceCallback(View childCanvasView, final SurfaceCallback callback) {
        // add listener if we have not initialized surface view.
        if (SurfaceView.class.isInstance(childCanvasView)) {
            SurfaceView surfaceView = (SurfaceView) childCanvasView;
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    // The listener removes itself on the first created or changed event, so
                    // callback receives at most one event from it.
                    surfaceHolder.removeCallback(this);
                    if (callback != null) {
                        callback.onSurfaceReady();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                    surfaceHolder.removeCallback(this);
                    if (callback != null) {
                        callback.onSurfaceResized();
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                }
            });
        } else
        if (TextureView.class.isInstance(childCanvasView)) {
            final TextureView surfaceView = (TextureView) childCanvasView;
            // This replaces any SurfaceTextureListener already set on the view.
            surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // After the first available event the listener is removed, so later size
                    // changes are not reported.
                    surfaceView.setSurfaceTextureListener(null);
                    if (callback != null) {
                        callback.onSurfaceReady();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    if (callback != null) {
                        callback.onSurfaceResized();
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning false means the TextureView does not release the SurfaceTexture
                    // itself, so whoever owns it must release it.
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
        }
    }

    /**
     * The scroll is posted so it runs after any pending layout. For position 0 it jumps first and
     * then adds a smooth scroll to 0. The layout manager must not be null by then.
     */
    public static void scrollRecyclerTo(final RecyclerView recyclerView, final int position) {
        if (recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(position);
                    if (position == 0) {
                        recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, 0);
                    }
                }
            });
        }
    }

    /**
     * acquire returns null when the pool is empty, and then a new builder is made. Reused builders
     * are cleared first. A builder given to recycleSpannableBuilder must not be used again,
     * because a later call may hand out the same instance.
     */
    public static SpannableStringBuilder obtainSpannableBuilder() {
        SpannableStringBuilder builder = spannableBuilderPool.acquire();

        if (builder != null) {
            builder.clear();
        } else {
            builder = new SpannableStringBuilder();
        }

        return builder;
    }

    /**
     * When the pool already holds 20 builders, the extra one is dropped. Releasing an instance
     * that is already in the pool makes the Pools release call throw IllegalStateException.
     */
    public static void recycleSpannableBuilder(SpannableStringBuilder builder) {
        spannableBuilderPool.release(builder);
    }

    public static int getToolbarElevation() {
        return ViewUtils.toolbarElevation;
    }

    public static void attachScrollTranslation(RecyclerView recyclerView, final View target) {
        attachScrollTranslation(recyclerView, target, true);
    }

    /**
     * Each listener keeps its own running scroll distance. The target moves up by as much as
     * scrollThreshold pixels, and its elevation grows with the list's scroll offset.
     */
    public static void attachScrollTranslation(RecyclerView recyclerView, final View target, final boolean translateY) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // This tracks how far the target is hidden. It is clamped to between 0 and
            // scrollThreshold before each use.
            int scrolled = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (scrollThreshold == 0) {
                    scrollThreshold = getActionBarHeight(recyclerView.getContext());
                }

                // The total distance the list has scrolled from its top, not the change since the
                // last event.
                final int scrollY = recyclerView.computeVerticalScrollOffset();

                // At the top of the list the target is shown fully and flat, and its running
                // distance resets.
                if (scrollY <= 0) {
                    if (translateY) {
                        target.setTranslationY(0);
                    }
                    ViewCompat.setElevation(target, 0f);
                    scrolled = 0;
                } else {
                    // The clamp comes before the translation, and dy is added after it. The
                    // translation therefore trails one event behind. Example: threshold 150,
                    // scrolled 140, dy 30 moves the target to -140 and makes scrolled 170. The
                    // next event clamps it to 150.
                    if (scrolled > scrollThreshold) {
                        scrolled = scrollThreshold;
                    } else if (scrolled < 0) {
                        scrolled = 0;
                    }
                    if (translateY) {
                        target.setTranslationY(-scrolled);
                    }
                    // dy is added only while there is room to move that way. Scrolling down stops
                    // at the threshold and scrolling up stops at 0.
                    if ((scrolled < scrollThreshold && dy > 0) ||
                        (scrolled > 0 && dy < 0)) {
                        scrolled = scrolled + dy;
                    }
                }

                // Elevation rises in a straight line across the first scrollThreshold pixels.
                // Example: threshold 178 and offset 89 give a ratio of 0.5, so half of
                // toolbarElevation.
                float scrollRatio = 0;
                if (scrollY >= 0) {
                    if (scrollY >= 0 && scrollY < scrollThreshold) {
                        scrollRatio = (float) scrollY / scrollThreshold;
                    } else {
                        scrollRatio = 1;
                    }
                }
                float toolbarElevation = scrollRatio * ViewUtils.toolbarElevation;
                // Elevation is set only when it changes, which avoids a redundant call on each
                // scroll event.
                if (toolbarElevation != ViewCompat.getElevation(target)) {
                    ViewCompat.setElevation(target, toolbarElevation);
                }
            }
        });
    }

    /**
     * Three spans share the width: the maximum container width on tablets, or the screen width
     * otherwise. Four half-spacings are taken off first, and the result is never below the minimum
     * image width. Example: width 1080 and half-spacing 8 give (1080 - 32) / 3 = 349, or the
     * minimum if that is larger.
     */
    public static int getGridItemWidth(Context context) {
        if (context == null) {
            return 0;
        }
        int currentOrientation = context.getResources().getConfiguration().orientation;
        if (cachedGridItemWidth == 0 || currentOrientation != cachedOrientation) {
            if (halfSpacing == 0) {
                halfSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
            }
            if (minImageWidth == 0) {
                minImageWidth = ResourceUtils.getDimensionPixelSize(R.dimen.craft_item_view_holder_image_width);
            }

            int spanCount = 3;
            int containerWidth = DeviceUtils.isTablet(context) ? DeviceUtils.getContainerMaxWidth() :
                    ScreenUtils.getScreenWidth(context);
            int targetedWidth = containerWidth - ((spanCount + 1) * halfSpacing);
            int imageWidth = Math.max(targetedWidth / spanCount, minImageWidth);
            cachedGridItemWidth = imageWidth;
        }
        return cachedGridItemWidth;
    }

    public static int getGridItemHeight(Context context) {
        if (context == null) {
            return 0;
        }
        // The height is rounded up from width * 3/4. Example: 349 gives 261.75, which becomes 262.
        return (int) Math.ceil(getGridItemWidth(context) / 1.3333334f);
    }

    /**
     * setCompoundDrawables takes left, top, right and bottom, so RTL swaps icon and clearIcon
     * between the sides. loadingIcon and close stay at the top and bottom. Unlike the
     * WithIntrinsicBounds variant, every drawable must already have its bounds set.
     */
    public static void setCompoundDrawablesForRtl(
            boolean isRtl,
            EditText editText,
            Drawable icon,
            Drawable loadingIcon,
            Drawable clearIcon,
            Drawable close) {
        if (isRtl) {
            //Show compound Drawables on left for RTL Languages
            editText.setCompoundDrawables(clearIcon, loadingIcon, icon, close);
        } else {
            //Use default Left Drawable
            editText.setCompoundDrawables(icon, loadingIcon, clearIcon, close);
        }
    }

    /**
     * Only StaggeredGridLayoutManager params are changed. The instance check's result, which is
     * true there, is passed as the full-span flag, so the item spans all columns.
     */
    public static void setStaggeredFullSpan(View view) {
        if (view != null
                && view.getLayoutParams() != null) {
            boolean staggeredLayoutParams = StaggeredGridLayoutManager.LayoutParams.class.isInstance(view.getLayoutParams());
            if (staggeredLayoutParams) {
                StaggeredGridLayoutManager.LayoutParams layoutParams =
                        (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                layoutParams.setFullSpan(staggeredLayoutParams);
            }
        }
    }

    /**
     * This sets only the chart's look: no description, legend, zoom or tap highlight. The x axis
     * sits at the bottom with 12 labels rotated -45 degrees, the right axis is off, and the left
     * axis starts at 0 with whole-number labels.
     */
    public static void styleBarChart(Context context, BarChart chart) {
        Typeface typeface = FontProvider.getArialTypeface(context);
        int searchBarLightGray = ResourceUtils.getColor(R.color.search_bar_light_gray);
        int mediumGray = ResourceUtils.getColor(R.color.medium_gray);

        chart.setExtraBottomOffset(8f);

        Description description = chart.getDescription();
        description.setEnabled(false);
        chart.setPinchZoom(false);

        chart.setDrawGridBackground(false);

        chart.setHighlightPerTapEnabled(false);
        Legend legend = chart.getLegend();
        legend.setEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(typeface);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps x labels on whole positions, which match the 0 to 11 bar slots
        // populateChart uses.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(12);
        xAxis.setAxisLineColor(searchBarLightGray);
        xAxis.setTextColor(mediumGray);
        xAxis.setLabelRotationAngle(-45f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        chart.setVisibility(View.VISIBLE);

        IAxisValueFormatter formatter = (value, axis) -> {
            return formatChartValue(value, axis);
        };

        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.setTypeface(typeface);
        // Eight labels are requested, but not forced, so the chart may use nice round steps
        // instead.
        axisLeft.setLabelCount(8, false);
        axisLeft.setTextColor(mediumGray);
        axisLeft.setValueFormatter(formatter);
        axisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // This adds 15 percent of the value range above the tallest bar.
        axisLeft.setSpaceTop(15f);
        axisLeft.setAxisMinimum(0f);
        axisLeft.setAxisLineColor(searchBarLightGray);
        axisLeft.setGridColor(searchBarLightGray);
    }

    /**
     * %.0f rounds to the nearest whole number in the default locale, so 12.6 becomes "13".
     */
    private static String formatChartValue(float val, AxisBase axis) {
        // "val" has unnecessary precision which needs to be
        // removed to make it look better.
        return "" + String.format("%.0f", val);
    }

    /**
     * Runs a fixed summary through populateChart. The summary has a single day with a zero view
     * count, so the chart shows twelve empty months ending in that day's month. A JSON parse error
     * is only logged.
     */
    public static void loadDefaultChart(Activity activity, final SimpleDateFormat mJsonFormatter, final SimpleDateFormat mDateFormatter, BarChart chart) {
        try {
            String summaryJson = "{\"lastUpdatedDay\":20170612,\"dayPerMetricPerCount\":{\"20170612\":{\"1\":0}},\"metricPerCountSum\":{\"1\":0},\"metricIndexes\":{\"view\":1},\"lastMetricIndex\":1}";
            JSONArray metricArray = new JSONArray();
            JSONObject summaryJsonObj = new JSONObject(summaryJson);
            metricArray.put(summaryJsonObj);
            populateChart(activity, mJsonFormatter, mDateFormatter, chart, metricArray);
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Reads only the first element of metricsArray. Daily view counts are added up per yyyyMM
     * month. Twelve consecutive months ending in the month of the last key get bars at x 0 to 11,
     * and months with no data get 0. The chart's existing data set is reused when there is one.
     */
    public static void populateChart(final Activity activity, final SimpleDateFormat mJsonFormatter, final SimpleDateFormat mDateFormatter, BarChart chart, JSONArray metricsArray) {
        if (metricsArray != null && metricsArray.length() > 0) {
            JSONObject metricsObject = metricsArray.optJSONObject(0);
            JSONObject metricIndexesObject = metricsObject.optJSONObject("metricIndexes");
            if (metricIndexesObject != null) {
                // optInt gives 0 for a missing name, so a summary without "view" reads index "0".
                String viewIndex = String.valueOf(metricIndexesObject.optInt("view"));
                String reactIndex = String.valueOf(metricIndexesObject.optInt("react"));

                JSONObject dayPerMetricPerCountJsonObj = metricsObject.optJSONObject("dayPerMetricPerCount");
                // The summary must include dayPerMetricPerCount. Its keys are day strings whose
                // first six characters are yyyyMM.
                Iterator<String> dayPerMetricPerCountKeys = dayPerMetricPerCountJsonObj.keys();
                HashMap<String, Float> monthlyMetrics = new HashMap<>();
                String lastDayKey = null;

                // sum the daily view counts per month (yyyyMM)
                while (dayPerMetricPerCountKeys.hasNext()) {
                    String key = dayPerMetricPerCountKeys.next();
                    // lastDayKey becomes whichever key the iterator gives last. That key sets the
                    // end of the twelve-month window below.
                    lastDayKey = key;
                    JSONObject dayPerMetricPerCount = dayPerMetricPerCountJsonObj.optJSONObject(key);

                    if (dayPerMetricPerCount != null) {
                        // Keys of six characters or fewer are skipped. Longer keys are cut to
                        // their yyyyMM prefix, which groups days into months.
                        if (key.length() > 6) {
                            key = key.substring(0, 6);
                            Float metricVal = monthlyMetrics.get(key);
                            // optInt gives 0 when a day has no count for the view index, so that
                            // day adds nothing.
                            float totalVal = dayPerMetricPerCount.optInt(viewIndex);

                            if (metricVal == null) {
                                monthlyMetrics.put(key, totalVal);
                            } else {
                                monthlyMetrics.put(key, metricVal + totalVal);
                            }
                        }
                    }
                }

                if (monthlyMetrics.size() > 0) {
                    // the 12 months up to the last day key, oldest first
                    ArrayList<String> monthMetricsList = new ArrayList<>();
                    if (!TextUtils.isEmpty(lastDayKey)) {
                        int startYear = Integer.parseInt(lastDayKey.substring(0, 4));
                        int startMonth = Integer.parseInt(lastDayKey.substring(4, 6));

                        // Walks back from the last month and inserts each month at the front, so
                        // the list runs oldest first. Example: for month 03 of year Y it adds Y03,
                        // Y02 and Y01. At month 0 it moves to (Y-1)12 and continues to (Y-1)04.
                        for (int i = 0; i < 12; i++) {
                            if (startMonth == 0) {
                                startYear--;
                                startMonth = 12;
                            }
                            // The year is joined with the month padded to two digits, giving the
                            // same yyyyMM form as the day-key prefixes.
                            monthMetricsList.add(0, String.format(startYear + "%02d", startMonth));
                            startMonth--;
                        }
                    }

                    String yVals1 = "";

                    ArrayList<BarEntry> yVals = new ArrayList<>();
                    final HashMap<Float, String> XAXISLABEL = new HashMap<>();
                    // Bars sit at the float positions 0 to 11. Labels are keyed by the same
                    // floats, so the axis formatter finds them with an exact match.
                    float startVal = 0.0f;
                    for (String metricKey : monthMetricsList) {
                        Float metricVal = monthlyMetrics.get(metricKey);
                        if (metricVal == null) {
                            metricVal = 0.0f;
                        }
                        BarEntry yVal = new BarEntry(startVal, (float) metricVal, metricKey);
                        yVals.add(yVal);
                        try {
                            Date date = mJsonFormatter.parse(metricKey);
                            XAXISLABEL.put(startVal, mDateFormatter.format(date));
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        startVal++;
                    }

                    XAxis xAxis = chart.getXAxis();
                    xAxis.setValueFormatter(new IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, AxisBase axis) {
                            // Returns null for any position that has no label in the map.
                            return XAXISLABEL.get(value);
                        }
                    });

                    BarDataSet yDataSet;
                    // When the chart already has data, only the values change. The colour, value
                    // formatter and text settings from the first call are kept.
                    if (chart.getData() != null && ((BarData) chart.getData()).getDataSetCount() > 0) {
                        yDataSet = (BarDataSet) ((BarData) chart.getData()).getDataSetByIndex(0);
                        yDataSet.setValues(yVals);
                        ((BarData) chart.getData()).notifyDataChanged();
                        chart.notifyDataSetChanged();
                    } else {
                        // The data set label is empty, since the legend is turned off.
                        yDataSet = new BarDataSet(yVals, yVals1);

                        yDataSet.setColor(ResourceUtils.getColor(R.color.accent));
                        ArrayList<IBarDataSet> dataSets = new ArrayList<>();

                        dataSets.add(yDataSet);

                        BarData data = new BarData(dataSets);
                        data.setHighlightEnabled(false);
                        Typeface typeface = FontProvider.getArialTypeface(activity);
                        data.setValueTypeface(typeface);
                        data.setValueTextColor(Color.BLACK);
                        data.setValueFormatter(new IValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                                // Bars with a value of 0 show no text. Other bars show a whole
                                // number.
                                if ((value) == 0)
                                    return "";
                                else
                                    return String.format("%.0f", (value)) + "";
                            }
                        });
                        data.setValueTextSize(10f);
                        // Each bar fills 0.75 of its x slot, which leaves a gap between bars.
                        data.setBarWidth(0.75f);

                        chart.setData(data);
                    }

                    // runOnUiThread runs at once when already on the UI thread and posts
                    // otherwise. The redraw is skipped when the activity is null or finishing.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(() -> {
                            invalidateChart(chart);
                        });
                    }
                }
            }
        }
    }

    private static void invalidateChart(BarChart chart) {
        chart.requestLayout();
        chart.invalidate();
    }

    public static Size getAlignedSizeUp(int unaligned, float ratio) {
        boolean upSample = true;
        return computeAlignedSize(unaligned, ratio, upSample);
    }

    public static Size getAlignedSizeDown(int unaligned, float ratio) {
        boolean upSample = false;
        return computeAlignedSize(unaligned, ratio, upSample);
    }

    /**
     * A ratio of exactly 1 returns a square at the unaligned size. Otherwise the width is rounded
     * up or down to a multiple of 8 and the height is width / ratio, rounded. Example with ratio
     * 1.3333334: rounding 13 up gives 16 x 12, and rounding it down gives 8 x 6.
     */
    public static Size computeAlignedSize(int unaligned, float ratio, boolean upSample) {
        final int ALIGNMENT = 8;
        final float ONE_TO_ONE = 1;
        if (ratio == ONE_TO_ONE) {
            return new Size(unaligned, unaligned);
        }
        int aligned;
        int alignPadding = unaligned % ALIGNMENT;
        // Subtracting the remainder lands on a multiple of 8 at once, e.g. 13 becomes 8. Adding the
        // gap to the next multiple does the same when rounding up, e.g. 13 becomes 16.
        if (upSample) {
            aligned = alignPadding == 0 ? unaligned : unaligned + (ALIGNMENT - alignPadding);
        } else {
            aligned = unaligned - alignPadding;
        }
        // The height for the aligned width. Example: 16 at ratio 1.3333334 gives 12.
        int additionalHeight = Math.round(aligned / ratio);
        Size pixelSize = null;

        if (aligned % ALIGNMENT == 0) {
            pixelSize = new Size(aligned, additionalHeight);
        } else {
            pixelSize = computeAlignedSize(aligned, ratio, upSample);
        }
        return pixelSize;
    }

    public static Size getHorizontalListItemSize(Context context) {
        // The horizontal list size is computed for the device's default column count.
        return getHorizontalListSize(context, getColumnCount(context));
    }

    public static Size getHorizontalListSize(Context context, int columns) {
        final int spacing1 = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
        int itemWidth = ScreenUtils.getScreenWidth(context);
        // Example: screen 1080, 3 columns and spacing 4 give 360 - 7 = 353. Aligning up makes that
        // 360 wide and 270 high.
        itemWidth = itemWidth / columns - (columns + spacing1 * 1);

        Size itemSize = getAlignedSizeUp(
                itemWidth,
                1.3333334f);

        // The modal list width, aligned up, acts as a lower limit. The larger of the two widths
        // wins, and only widths are compared.
        Size otherThanNormal = getAlignedSizeUp(
                ResourceUtils.getDimensionPixelSize(R.dimen.modal_horizontal_list_width), 1.3333334f);

        Size result;
        if (itemSize.width > otherThanNormal.width) {
            result = itemSize;
        } else {
            result = otherThanNormal;
        }

        return result;
    }

    /**
     * Work out the space used above the gallery, then give the gallery the rest of the screen,
     * with a minimum height. Example: 1080 x 1920, toolbar 150, inset 8, status bar 63 gives 1440
     * + 150 = 1590. Then 1920 - 1669 = 251 is raised to a minimum of, say, 300, giving 400 x 300.
     */
    public static Size getGallerySize(Context context) {
        final int toolbarHeight = getToolbarTotalHeight(context);
        final int spacing1 = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        final int minimumHeight = ResourceUtils.getDimensionPixelSize(R.dimen.min_gallery_media_height);
        final DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(context);
        int width = Math.round(metrics.widthPixels * 1.3333334f) + toolbarHeight;
        final int statusBarHeight = ScreenUtils.getStatusBarHeight(context);
        int height = metrics.heightPixels - (statusBarHeight + width + spacing1 * 2);
        if (height < minimumHeight) {
            height = minimumHeight;
        }
        width = Math.round(height * 1.3333334f);
        return new Size(width, height);
    }

    /**
     * The caller keeps the returned set and passes it back on the next call, so a running
     * animation can be cancelled. Null is returned when the container is already where show asks
     * for. A show slides the container in, holds it, then slides it back out and sets it GONE.
     */
    public static AnimatorSet slideMainContainer(boolean show, ViewStub mainContainerStub, AnimatorSet mainContainerAnimatorSet, View.OnClickListener clickListener) {
        if (animatedButtonSize == 0) {
            animatedButtonSize = ResourceUtils.getDimensionPixelSize(R.dimen.button_size_medium);
        }

        View mainContainer;
        // The stub's tag caches the inflated container. A ViewStub can be inflated only once, and
        // a second inflate throws because the stub has already left its parent.
        if (mainContainerStub.getTag() == null) {
            mainContainer = mainContainerStub.inflate();
            mainContainer =  mainContainer.findViewById(R.id.main_container);
            mainContainerStub.setTag(mainContainer);
        } else {
            mainContainer = (View) mainContainerStub.getTag();
        }

        mainContainer.setOnClickListener(clickListener);

        if (mainContainerAnimatorSet != null
                && mainContainerAnimatorSet.isRunning()) {
            mainContainerAnimatorSet.cancel();
        }
        // A translation of 0 counts as shown, and a translation equal to animatedButtonSize counts
        // as hidden.
        if ((show && mainContainer.getTranslationY() == 0)
                || (!show && mainContainer.getTranslationY() == animatedButtonSize)) {
            return null;
        }

        if (show) {
            mainContainer.setVisibility(View.VISIBLE);
        }

        AnimatorSet animatorSetWin = new AnimatorSet();

        ValueAnimator animShow = null;
        if (show) {
            // Slides in from animatedButtonSize to 0 over 200 ms. The end value is 0 because show
            // is true in this branch.
            animShow = ObjectAnimator.ofFloat(mainContainer, View.TRANSLATION_Y, new float[]{animatedButtonSize, (show ? 0 : 1)});
            animShow.setInterpolator(ViewAnimations.decelerateInterpolator);
            animShow.setDuration(200);
        }

        // Slides out to animatedButtonSize over 200 ms. On hide it starts from wherever the
        // container is, and on show it starts from 0. Its end listener sets the container GONE.
        ValueAnimator anim = ObjectAnimator.ofFloat(mainContainer, View.TRANSLATION_Y, new float[]{(!show ? mainContainer.getTranslationY() : 0), animatedButtonSize});
        anim.setDuration(200);
        anim.setInterpolator(ViewAnimations.accelerateInterpolator);

        View finalMainContainer = mainContainer;
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finalMainContainer.setVisibility(View.GONE);
            }
        });

        if (show) {
            long delay = 2000;
            // after(delay) and after(animShow) both begin at time 0. The slide-out therefore waits
            // for whichever ends later, here the 2000 ms delay. The container slides in over 200
            // ms, stays about 1.8 s, then slides out.
            animatorSetWin.play(anim).after(delay).after(animShow);
        } else {
            animatorSetWin.play(anim);
        }
        animatorSetWin.start();
        return animatorSetWin;
    }

    /**
     * If either size is null the result is false, even when both are null.
     */
    public static boolean isSameSize(ViewUtils.Size originalSize, ViewUtils.Size newSize) {
        boolean isSame = false;
        if (originalSize != null
                && newSize != null
                && originalSize.width == newSize.width
                && originalSize.height == newSize.height) {
            isSame = true;
        }

        return isSame;
    }

    /**
     * The int is a drawable resource id. From Marshmallow on it is set as the foreground, which
     * keeps the existing background. Earlier releases replace the background with it.
     */
    public static void setClickableBackground(View view, int selectableItemBackgroundBorderless) {
        if (AndroidVersions.marshmallowOrLater) {
            view.setForeground(ContextCompat.getDrawable(view.getContext(), selectableItemBackgroundBorderless));
        } else {
            view.setBackgroundResource(selectableItemBackgroundBorderless);
        }
    }

    /**
     * Does nothing unless both the toolbar and the app bar are found in containerLayout. When
     * there is a list, scrolling it moves the app bar and raises its elevation.
     */
    public static void setupToolbar(BaseFragment fragment, View containerLayout,
                                    RecyclerView itemsView, String title) {
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) containerLayout.findViewById(R.id.toolbar);
        AppBarLayout appBarLayout = (AppBarLayout) containerLayout.findViewById(R.id.app_bar_layout);
        if (toolbar != null
                && appBarLayout != null) {
            fragment.setToolbarTitle(toolbar, title, true);
            if (itemsView != null) {
                ViewUtils.attachScrollTranslation(itemsView, appBarLayout);
            }
        }
    }

    /**
     * The size is computed once and then cached for the whole process.
     */
    static Size favoritesRowSize;
    public static Size getFavoritesRowSize() {
        if (favoritesRowSize == null) {
            int targetMediaHeight = ResourceUtils.getDimensionPixelSize(R.dimen.favorites_list_row_height);
            // The row height dimension is passed as the width input and aligned up to a multiple
            // of 8. The height is then that value / 0.5833333. Example: 96 gives 96 x
            // round(164.57) = 165.
            ViewUtils.Size targetMediaSize =
                    getAlignedSizeUp(targetMediaHeight, 0.5833333f);

            favoritesRowSize = targetMediaSize;
        }
        return favoritesRowSize;
    }

    /**
     * False when the context's activity is finishing, so a popup cannot be attached to it.
     */
    public static boolean canShowPopup(Context context) {
        // A context that is not an Activity always gives true.
        return !isContextFinishing(context);
    }

    /**
     * How far a preview of previewHeight pixels reaches below the screen; 0 when it fits.
     */
    public static int getPreviewOffset(Context context, int previewHeight) {
        // Example: a preview 2100 high on a screen 1920 high reaches 180 pixels past the bottom.
        return Math.max(0, previewHeight - ScreenUtils.getDisplayMetrics(context).heightPixels);
    }

    /**
     * Distance of one auto-scroll step while dragging inside view: a twentieth of the screen
     * height.
     */
    public static int getScrollStep(View view) {
        // Example: a height of 1920 gives 96. The floor of 1 keeps screens under 20 pixels high
        // from giving a step of 0.
        return Math.max(1, ScreenUtils.getDisplayMetrics(view.getContext()).heightPixels / 20);
    }
}
