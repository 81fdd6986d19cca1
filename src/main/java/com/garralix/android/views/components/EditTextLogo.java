/*
 * Edit text in FontProvider.getLocalizedRoundedTypeface, inheriting EditTextBody's constructors
 * and its cut, copy and paste listener.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

public class EditTextLogo extends EditTextBody {


    public EditTextLogo(Context context) {
        super(context);
    }

    public EditTextLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextLogo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Typeface getDefaultTypeface() {
        // Runs inside the base constructor, so it may use only the context, not fields of this
        // class.
        Typeface result = FontProvider.getLocalizedRoundedTypeface(getContext());
        return result;
    }
}
