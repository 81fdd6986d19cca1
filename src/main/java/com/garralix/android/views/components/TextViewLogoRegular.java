package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

/**
 * A text view that uses the non-localized rounded typeface, with no spacing changes.
 */
public class TextViewLogoRegular extends DefaultTypefaceTextView {

    public TextViewLogoRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewLogoRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewLogoRegular(Context context) {
        super(context);
    }

    public TextViewLogoRegular(Context context, int textAppearanceId) {
        // Builds with the plain constructor and then applies the text appearance, so its
        // attributes override the defaults set during construction.
        super(context);
        setTextAppearance(getContext(), textAppearanceId);
    }


    @Override
    public Typeface getDefaultTypeface() {
        // The plain rounded font, unlike the localized variant in TextViewLogo.
        return FontProvider.getRoundedTypeface(getContext());
    }
}
