/*
 * Keeps an EditText's text starting with a fixed prefix by resetting the text to just the prefix
 * after any edit that breaks it.
 */
package com.garralix.android.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class PrefixLockWatcher implements TextWatcher {
    private final String prefix;
    private final EditText editText;

    public PrefixLockWatcher(String prefix, EditText editText) {
        this.prefix = prefix;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if( prefix != null && !text.startsWith(prefix) ) {
            // setText fires this watcher again, but the new text starts with the prefix, so the
            // recursion stops there. Everything typed is discarded, not just the damaged prefix.
            editText.setText(prefix);
        }
    }
}
