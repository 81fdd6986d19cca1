/*
 * Builds a full-screen onboarding panel whose size comes from the display: its height is the
 * screen height minus two toolbar heights, and its width is the screen width. All setup happens in
 * setup, which every constructor calls: it inflates the layout, sets the text and button label,
 * and sizes the line view so it fills the height left below the image and views containers. The
 * try button opens the editor through IntentLauncher with a fixed key.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ViewUtils;

/**
 * Onboarding profile custom view.
 */
public class ProfileOnboardingCustomView extends FrameLayout {

    private int contentHeight;
    private TextView tryButton;
    private TextView textView;
    private View mainLayout;
    private View imageContainer;
    private View viewsContainer;
    /**
     * Public so callers can reach the line view after setup has sized it.
     */
    public View blackLine;

    public ProfileOnboardingCustomView(Context context) {
        super(context);
        setup(context);
    }

    public ProfileOnboardingCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ProfileOnboardingCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProfileOnboardingCustomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context);
    }

    private void setup(Context context) {
        inflate(context, R.layout.view_onboarding_profile_v2, this);
        // Example: a 1920 px display with a 168 px toolbar gives 1920 - 336 = 1584.
        contentHeight = ScreenUtils.getDisplayMetrics(context).heightPixels - 2 * ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);

        mainLayout = findViewById(R.id.main_layout);
        // The layout params are changed in place before the first layout pass, so the new size
        // takes effect when the view is first laid out.
        mainLayout.getLayoutParams().height = contentHeight;
        mainLayout.getLayoutParams().width = ScreenUtils.getScreenWidth(context);
        viewsContainer = findViewById(R.id.views_container);
        imageContainer = findViewById(R.id.image_container);

        textView = (TextView) findViewById(R.id.text_view);
        textView.setText(R.string.you_can_make_amazing_videos_too);
        tryButton = (TextView) findViewById(R.id.btn_try);
        tryButton.setOnClickListener(view -> onTryClicked(context, view));
        tryButton.setText(R.string.try_it_out);
        blackLine = findViewById(R.id.black_line);

        // measure(0, 0) passes unspecified specs, so the image container gets a measured size
        // before any layout pass.
        imageContainer.measure(0, 0);

        // Example: image container 400, views container 300, top padding 24 gives 200 + 150 + 24 =
        // 374, so the line gets 1584 - 374 = 1210.
        int height = ViewUtils.getViewHeight(imageContainer) / 2 +
                ViewUtils.getViewHeight(viewsContainer) / 2 +
                mainLayout.getPaddingTop();

        blackLine.getLayoutParams().height = contentHeight - height;
    }

    /**
     * Static; the context captured in setup is resolved to its activity before the editor is
     * opened.
     */
    private static void onTryClicked(Context context, View view) {
        IntentLauncher.openEditorWithText(ContextUtils.getActivity(context), "user_profile");
    }
}
