/*
 * A text view that uses the localized rounded typeface and slightly tighter letter spacing on API
 * 21 and later; the spacing is applied in the applyDefaultTypeface hook of
 * DefaultTypefaceTextView.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

public class TextViewLogo extends DefaultTypefaceTextView {

    public TextViewLogo(Context context) {
        super(context);
    }

    public TextViewLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewLogo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextViewLogo(Context context, int textAppearanceId) {
        // Passes the text appearance to the base class's constructor that takes one, unlike
        // TextViewLogoRegular, which applies it itself.
        super(context, textAppearanceId);
    }

    @Override
    protected void applyDefaultTypeface() {
        // Slightly tightens the letter spacing
        if (Build.VERSION.SDK_INT >= 21) {
            // setLetterSpacing takes ems and needs API 21. The value is the same at
            // every density: -0.005 em.
            float letterSpacing = -0.005f;
            setLetterSpacing(letterSpacing);
        }
        // The letter spacing is set before the base class applies the typeface.
        super.applyDefaultTypeface();
    }

    @Override
    public Typeface getDefaultTypeface() {
        return FontProvider.getLocalizedRoundedTypeface(getContext());
    }
}
