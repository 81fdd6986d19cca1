/*
 * Button that sets FontProvider.getArialTypeface after each superclass constructor, replacing any
 * typeface from attributes; subclasses pick another font by overriding getDefaultTypeface, since
 * applyDefaultTypeface is private.
 */
package com.garralix.android.views.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.garralix.android.common.FontProvider;

public class ButtonBody extends Button {

    public ButtonBody(Context context) {
        super(context);
        applyDefaultTypeface();
    }

    public ButtonBody(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultTypeface();
    }

    public ButtonBody(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDefaultTypeface();
    }

    /**
     * The four-argument Button constructor exists only from API 21, so this one must not be called
     * on earlier versions.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ButtonBody(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyDefaultTypeface();
    }

    private void applyDefaultTypeface() {
        setTypeface(getDefaultTypeface());
    }

    /**
     * Runs during construction, so an override cannot rely on the subclass's own fields.
     */
    public Typeface getDefaultTypeface() {
        return FontProvider.getArialTypeface(getContext());
    }
}
