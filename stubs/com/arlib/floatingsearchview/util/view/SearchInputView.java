// Stand-in for the FloatingSearchView fork's text field: tells its listener when the back key
// dismisses the keyboard.
package com.arlib.floatingsearchview.util.view;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

public class SearchInputView extends EditText {

    public interface OnKeyboardDismissedListener {
        void onKeyboardDismissed();
    }

    private OnKeyboardDismissedListener onKeyboardDismissedListener;

    /**
     * This stub has only a Context constructor, so it cannot be declared in a layout. The
     * library's SearchInputView also has AttributeSet constructors, and the library inflates it
     * from XML.
     */
    public SearchInputView(Context context) {
        super(context);
    }

    public void setOnKeyboardDismissedListener(OnKeyboardDismissedListener onKeyboardDismissedListener) {
        this.onKeyboardDismissedListener = onKeyboardDismissedListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onKeyboardDismissedListener != null) {
            onKeyboardDismissedListener.onKeyboardDismissed();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
