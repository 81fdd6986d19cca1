/*
 * Auto-fitting text view that, independent of AutofitTextViewBody, sets
 * FontProvider.getRoundedBoldTypeface (the non-localized variant) at the end of each constructor,
 * overriding any typeface from XML attributes.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garralix.android.common.FontProvider;

import me.grantland.widget.AutofitTextView;

public class AutofitTextViewRobotoMedium extends AutofitTextView {


    public AutofitTextViewRobotoMedium(Context context) {
        super(context);
        // Called last so the typeface chosen here wins over one set by the superclass from
        // attributes.
        applyDefaultTypeface();
    }

    public AutofitTextViewRobotoMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultTypeface();
    }

    public AutofitTextViewRobotoMedium(Context context, AttributeSet attrs, int defStyle) {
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
     * Called from the constructors, so an override here runs before a subclass's own fields are
     * set.
     */
    public Typeface getDefaultTypeface() {
        return FontProvider.getRoundedBoldTypeface(getContext());
    }
}
