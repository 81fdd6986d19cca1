/*
 * Button in FontProvider.getArialBoldTypeface; construction is delegated to ButtonBody, whose
 * constructors apply this override's result, so the font replaces any set in XML.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

public class ButtonSemibold extends ButtonBody {

    /**
     * Reaches Button's API 21 constructor through ButtonBody, so it needs that minimum version.
     */
    public ButtonSemibold(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ButtonSemibold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ButtonSemibold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonSemibold(Context context) {
        super(context);
    }

    @Override
    public Typeface getDefaultTypeface() {
        // Evaluated inside ButtonBody's constructor, so only the context is usable here.
        Typeface result = FontProvider.getArialBoldTypeface(getContext());
        return result;
    }
}
