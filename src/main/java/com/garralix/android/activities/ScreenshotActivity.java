/*
 * Shows a full-screen white card with a title, subtitle and image for one of four numbered steps,
 * chosen by the "number" extra (default 1). updateScreen can be called from any thread because it
 * posts its work to the UI thread, and it falls back to the application logo bitmap when no bitmap
 * is given. A layout listener keeps a shadow view sized to the image, and by default the screen
 * closes itself after four seconds.
 */
package com.garralix.android.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.AppFlags;

public class ScreenshotActivity extends BaseActivity {

    /**
     * Static reference to the running screen, assigned only when AppFlags.debugEnabled is set;
     * otherwise it keeps whatever value it already had.
     */
    public static ScreenshotActivity instance;
    TextView titleView;
    TextView subtitleView;
    ImageView imageView;
    AppCompatImageView backgroundImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenshot);

        if (AppFlags.debugEnabled) {
            instance = this;
        }

        backgroundImageView = findViewById(R.id.image_view_bg);

        // Both extras fall back to defaults when missing: autoDismiss is true and the step is 1.
        final boolean autoDismiss = getIntent() != null ? getIntent().getBooleanExtra("autoDismiss", true) : true;
        final int number = getIntent() != null ? getIntent().getIntExtra("number", 1) : 1;
        int color = ResourceUtils.getColor(R.color.core_white);
        final View bg = findViewById(R.id.layout_bg_screenshot);
        titleView = findViewById(R.id.text_view_title);
        imageView = findViewById(R.id.image_view);
        subtitleView = findViewById(R.id.text_view_subtitle);
        bg.setBackgroundColor(color);

        final View shadowView = findViewById(R.id.image_view_shadow);

        showStep(number);

        // Stays registered, so it runs on every global layout pass. Each run makes the shadow 80
        // px wider and taller than the measured image, centered and bottom-aligned, with a -40
        // bottom margin. For a 400x300 image the shadow is 480x380, overhanging 40 px on the left
        // and right and pushed 40 px below the parent's bottom edge.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(shadowView.getLayoutParams());
                params.width = imageView.getMeasuredWidth() + 80;
                params.height = imageView.getMeasuredHeight() + 80;
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.bottomMargin = -40;
                shadowView.setLayoutParams(params);
                shadowView.requestLayout();
            }
        });

        if (autoDismiss) {
            // Posted on the background view, so the finish runs on the UI thread 4000 ms after
            // creation.
            bg.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 4000);
        }
    }


    public void showStep(int step) {
        updateScreen(step, null);
    }


    public void updateScreen(final int step, final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String title;
                String subtitle;
                // Steps 1 to 3 map to their own strings; any other value, such as 0 or 7, falls
                // through to the fourth set.
                if (step == 1) {
                    title = LocalizedStrings.getString(R.string.screenshot_title_01);
                    subtitle = LocalizedStrings.getString(R.string.screenshot_subtitle_01);
                } else if (step == 2) {
                    title = LocalizedStrings.getString(R.string.screenshot_title_02);
                    subtitle = LocalizedStrings.getString(R.string.screenshot_subtitle_02);
                } else if (step == 3) {
                    title = LocalizedStrings.getString(R.string.screenshot_title_03);
                    subtitle = LocalizedStrings.getString(R.string.screenshot_subtitle_03);
                } else {
                    title = LocalizedStrings.getString(R.string.screenshot_title_04);
                    subtitle = LocalizedStrings.getString(R.string.screenshot_subtitle_04);
                }


                titleView.setText(title.toLowerCase());
                subtitleView.setText(subtitle.toLowerCase());

                Bitmap bitmap2 = bitmap;

                // A null bitmap means the default image is used: CraftApplication.getInstance is
                // called with this activity before the static logoBitmap is read.
                if (bitmap2 == null) {
                    CraftApplication.getInstance(getSelf());
                    bitmap2 = CraftApplication.logoBitmap;
                }

                imageView.setImageBitmap(bitmap2);
            }
        });
    }


}
