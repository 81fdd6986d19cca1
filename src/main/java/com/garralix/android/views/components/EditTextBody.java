/*
 * AppCompat edit text that applies FontProvider.getArialTypeface after each constructor and
 * reports cut, paste and copy actions from the text context menu to one optional listener.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.garralix.android.common.FontProvider;

public class EditTextBody extends AppCompatEditText {
    /**
     * Single listener slot; null means menu actions go unreported, and setting a new listener
     * replaces the old one.
     */
    EditTextBodyListener textMenuListener;

    public EditTextBody(Context context, AttributeSet attrs, int themeAttr) {
        super(context, attrs, themeAttr);
        applyDefaultTypeface();
    }

    public EditTextBody(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultTypeface();
    }

    public EditTextBody(Context context) {
        super(context);
        applyDefaultTypeface();
    }

    private void applyDefaultTypeface() {
        setTypeface(getDefaultTypeface());
    }

    public Typeface getDefaultTypeface() {
        return FontProvider.getArialTypeface(getContext());
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Super runs first so the clipboard action has already changed the text or clipboard
        // before the listener hears of it; its result is returned unchanged.
        boolean result = super.onTextContextMenuItem(id);
        // Cut calls onBodyUpdated, paste calls onBodyDetached and copy calls onBodyAttached; any
        // other menu id passes through without a callback.
        switch (id) {
            case android.R.id.cut:
                if (textMenuListener != null) {
                    textMenuListener.onBodyUpdated(this);
                }
                break;
            case android.R.id.paste:
                if (textMenuListener != null) {
                    textMenuListener.onBodyDetached(this);
                }
                break;
            case android.R.id.copy:
                if (textMenuListener != null) {
                    textMenuListener.onBodyAttached(this);
                }
                break;

        }
        return result;
    }

    public void setOnTextMenuItemListener(EditTextBodyListener listener) {
        textMenuListener = listener;
    }
}
