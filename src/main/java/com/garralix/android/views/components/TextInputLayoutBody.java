/*
 * A Material TextInputLayout that sets the Arial typeface from FontProvider on itself and on its
 * edit text at construction; subclasses swap the font through getDefaultTypeface.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;
import com.google.android.material.textfield.TextInputLayout;

public class TextInputLayoutBody extends TextInputLayout {

    public TextInputLayoutBody(Context context) {
        super(context);
        applyTypeface();

    }

    public TextInputLayoutBody(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public TextInputLayoutBody(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    private void applyTypeface() {
        setTypeface(getDefaultTypeface());
        // Null until an EditText child has been added, so at construction often only the layout's
        // own typeface is set.
        if (getEditText() != null) {
            getEditText().setTypeface(getDefaultTypeface());
        }
    }

    public Typeface getDefaultTypeface() {
        return FontProvider.getArialTypeface(getContext());
    }
}
