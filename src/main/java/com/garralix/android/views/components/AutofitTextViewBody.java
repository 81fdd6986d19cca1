/*
 * Auto-fitting text view that, in each constructor, swaps in a FontProvider typeface after the
 * superclass has applied its attributes; subclasses change the font only by overriding
 * getDefaultTypeface.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

import me.grantland.widget.AutofitTextView;

public class AutofitTextViewBody extends AutofitTextView {


    public AutofitTextViewBody(Context context) {
        super(context);
        // Runs after super so it replaces any typeface set from XML attributes; the other
        // constructors follow the same order.
        applyDefaultTypeface();
    }

    public AutofitTextViewBody(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultTypeface();
    }

    public AutofitTextViewBody(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDefaultTypeface();
    }

    /**
     * By default apply the app typeface to the text view
     */
    protected void applyDefaultTypeface() {
        setTypeface(getDefaultTypeface());
    }

    /**
     * Called from the constructors, so an override runs before the subclass's own fields are
     * initialized.
     */
    public Typeface getDefaultTypeface() {
        Typeface typeface = FontProvider.getArialTypeface(getContext());
        return typeface;
    }
}
