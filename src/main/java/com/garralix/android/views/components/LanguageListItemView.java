/*
 * Inflates the language list row into itself and exposes its checkbox state plus the visibility of
 * the checkbox and the divider.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.garralix.android.R;

/**
 * Item view of the language list with a checkbox and a divider.
 */
public class LanguageListItemView extends LinearLayout {
    private CheckBox checkBox;
    private View divider;

    public LanguageListItemView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // Passing this view as the root attaches the inflated layout inside it, so the lookups
        // below search this row.
        inflate(getContext(), R.layout.list_item_language, this);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        // With clicking off, the checked state changes only through setChecked().
        checkBox.setClickable(false);
        divider = findViewById(R.id.divider);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE, as does setDividerVisibility().
     */
    public void setCheckboxVisibility(int visibility) {
        checkBox.setVisibility(visibility);
    }

    public void setDividerVisibility(int visibility) {
        divider.setVisibility(visibility);
    }
}
