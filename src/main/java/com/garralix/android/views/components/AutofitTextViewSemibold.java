/*
 * Auto-fitting text view set in FontProvider.getArialBoldTypeface; it inherits
 * AutofitTextViewBody's constructors, which apply the font returned by this override.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

public class AutofitTextViewSemibold extends AutofitTextViewBody {


    public AutofitTextViewSemibold(Context context) {
        super(context);
    }

    public AutofitTextViewSemibold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutofitTextViewSemibold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Typeface getDefaultTypeface() {
        // Evaluated during the base constructor, so it may rely only on the context, not on fields
        // of this class.
        Typeface result = FontProvider.getArialBoldTypeface(getContext());
        return result;
    }
}
