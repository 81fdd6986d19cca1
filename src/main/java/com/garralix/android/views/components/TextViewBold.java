/*
 * A body text view that uses the localized rounded bold typeface while keeping TextViewBody's
 * extra line spacing.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

public class TextViewBold extends TextViewBody {

    public TextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewBold(Context context) {
        super(context);
    }

    public TextViewBold(Context context, int textAppearanceId) {
        super(context, textAppearanceId);
    }

    /**
     * Replaces Arial as the font that TextViewBody provides to its base class.
     */
    @Override
    public Typeface getDefaultTypeface() {
        return FontProvider.getLocalizedRoundedBoldTypeface(getContext());
    }
}
