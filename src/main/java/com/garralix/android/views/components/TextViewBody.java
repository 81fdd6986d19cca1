/*
 * A text view for body copy that uses the Arial typeface and adds 4dp of extra line spacing. It
 * hooks into DefaultTypefaceTextView through applyDefaultTypeface and getDefaultTypeface.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.garralix.android.common.FontProvider;

public class TextViewBody extends DefaultTypefaceTextView {

    public TextViewBody(Context context) {
        super(context);
    }

    public TextViewBody(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewBody(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewBody(Context context, int textAppearanceId) {
        super(context);
        // The text appearance is applied after the base construction, so its attributes override
        // the defaults set there.
        setTextAppearance(getContext(), textAppearanceId);
    }

    @Override
    protected void applyDefaultTypeface() {
        // Adds 4dp of extra line spacing
        if (Build.VERSION.SDK_INT >= 16) {
            // Converts 4dp to pixels for the current screen, so at density 2.0 this gives 8px.
            float extra = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics());
            // Keeps the existing multiplier, so only the added spacing changes.
            setLineSpacing(extra, getLineSpacingMultiplier());
        }
        super.applyDefaultTypeface();
    }

    @Override
    public Typeface getDefaultTypeface() {
        return FontProvider.getArialTypeface(getContext());
    }
}
