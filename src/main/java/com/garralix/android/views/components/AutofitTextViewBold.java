/*
 * Auto-fitting text view that uses FontProvider.getLocalizedRoundedBoldTypeface; all three
 * constructors defer to AutofitTextViewBody, whose constructors apply whatever this override
 * returns.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

public class AutofitTextViewBold extends AutofitTextViewBody {


    public AutofitTextViewBold(Context context) {
        super(context);
    }

    public AutofitTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutofitTextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Typeface getDefaultTypeface() {
        // Invoked while the superclass constructor is still running, so it must not depend on
        // fields of this class.
        Typeface result = FontProvider.getLocalizedRoundedBoldTypeface(getContext());
        return result;
    }
}
