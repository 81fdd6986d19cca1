/*
 * A body text view that uses the Arial bold typeface while keeping TextViewBody's extra line
 * spacing.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

public class TextViewSemibold extends TextViewBody {

    public TextViewSemibold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewSemibold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewSemibold(Context context) {
        super(context);
    }

    public TextViewSemibold(Context context, int textAppearanceId) {
        super(context, textAppearanceId);
    }

    @Override
    public Typeface getDefaultTypeface() {
        // Swaps TextViewBody's Arial for Arial bold, while the 4dp line spacing from
        // applyDefaultTypeface still applies.
        return FontProvider.getArialBoldTypeface(getContext());
    }
}
