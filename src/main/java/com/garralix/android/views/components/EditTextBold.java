/*
 * Edit text in FontProvider.getLocalizedRoundedBoldTypeface that keeps EditTextBody's context-menu
 * listener support and applies this font through the base constructors.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

public class EditTextBold extends EditTextBody {


    public EditTextBold(Context context) {
        super(context);
    }

    public EditTextBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Typeface getDefaultTypeface() {
        // Called during EditTextBody's constructor, before fields of this class are set.
        Typeface result = FontProvider.getLocalizedRoundedBoldTypeface(getContext());
        return result;
    }
}
