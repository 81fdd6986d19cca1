/*
 * A Material text input field whose typeface is set to Arial from FontProvider in every
 * constructor; subclasses change the font by overriding getDefaultTypeface.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;
import com.google.android.material.textfield.TextInputEditText;

public class TextInputEditTextBody extends TextInputEditText {

    public TextInputEditTextBody(Context context) {
        super(context);
        applyTypeface();
    }

    public TextInputEditTextBody(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public TextInputEditTextBody(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    private void applyTypeface() {
        // Runs inside the constructor, so an override of getDefaultTypeface executes before any
        // subclass fields are initialized.
        setTypeface(getDefaultTypeface());
    }

    public Typeface getDefaultTypeface() {
        return FontProvider.getArialTypeface(getContext());
    }
}
