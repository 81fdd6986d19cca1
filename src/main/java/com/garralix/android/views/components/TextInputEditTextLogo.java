/*
 * A variant of the body text input field that uses the localized rounded typeface instead of
 * Arial.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

public class TextInputEditTextLogo extends TextInputEditTextBody {

    public TextInputEditTextLogo(Context context) {
        super(context);
    }

    public TextInputEditTextLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputEditTextLogo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called from the superclass constructor, so this must not rely on any state of this class.
     */
    @Override
    public Typeface getDefaultTypeface() {
        return FontProvider.getLocalizedRoundedTypeface(getContext());
    }
}
