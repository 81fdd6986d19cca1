package com.garralix.android.views.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;

/**
 * Grey tile with a camera icon that stands first in a row of picked images. Its click listener
 * opens the camera; the touch feedback is drawn over the icon.
 */
public class CameraImagePlaceholderView extends FrameLayout {

    public CameraImagePlaceholderView(Context context) {
        super(context);
        setBackgroundResource(R.color.lighter_gray);

        IconTextView icon = new IconTextView(context);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.dpToPx(context, 32));
        icon.setTextColor(ResourceUtils.getColor(R.color.medium_light_gray));
        icon.setText(R.string.icon_camera);
        addView(icon, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setForeground(context.getDrawable(R.drawable.touch_feedback_image_view));
        setClickable(true);
        setFocusable(true);
    }
}
