/*
 * Auto-fitting text view set in FontProvider.getLocalizedRoundedTypeface; construction is left to
 * AutofitTextViewBody, which calls this class's getDefaultTypeface from its constructors.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

public class AutofitTextViewLogo extends AutofitTextViewBody {


    public AutofitTextViewLogo(Context context) {
        super(context);
    }

    public AutofitTextViewLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutofitTextViewLogo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Typeface getDefaultTypeface() {
        // Runs during the superclass constructor, before any field of this class could be set.
        Typeface result = FontProvider.getLocalizedRoundedTypeface(getContext());
        return result;
    }
}
