package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that sets its subclass's default typeface in every constructor. Subclasses may
 * override applyDefaultTypeface to adjust spacing before the face is set.
 */
public abstract class DefaultTypefaceTextView extends AppCompatTextView {

    public DefaultTypefaceTextView(Context context) {
        super(context);
        applyDefaultTypeface();
    }

    public DefaultTypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultTypeface();
    }

    public DefaultTypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyDefaultTypeface();
    }

    /**
     * The appearance is applied after construction, so its attributes override those set during
     * it.
     */
    public DefaultTypefaceTextView(Context context, int textAppearanceId) {
        this(context);
        setTextAppearance(getContext(), textAppearanceId);
    }

    protected void applyDefaultTypeface() {
        setTypeface(getDefaultTypeface());
    }

    public abstract Typeface getDefaultTypeface();
}
