/*
 * Search text field built on EditTextLogo that tells a registered KeyboardDismissedListener when
 * Back reaches it before the input method, then passes the event on unchanged to the parent's
 * onKeyPreIme.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class SearchEditTextBody extends EditTextLogo {

    public SearchEditTextBody(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SearchEditTextBody(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchEditTextBody(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The key action is not checked, so the listener is called for both the down and the up
        // event of one Back press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && keyboardDismissedListener != null) {
            keyboardDismissedListener.onKeyboardDismissed();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface KeyboardDismissedListener {
        void onKeyboardDismissed();
    }

    KeyboardDismissedListener keyboardDismissedListener;

    public void setOnSearchEditTextBodyKeyboardDismissedListener(KeyboardDismissedListener keyboardDismissedListener) {
        this.keyboardDismissedListener = keyboardDismissedListener;
    }
}
