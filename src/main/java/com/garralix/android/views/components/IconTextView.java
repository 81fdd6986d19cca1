/*
 * A text view that takes an icon name as text and shows the matching code from
 * FontProvider.ICON_CODES, drawn in the Material Design typeface that each constructor applies.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.garralix.android.common.FontProvider;

public class IconTextView extends AppCompatTextView {

	public IconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypeface();
	}

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface();
	}

	public IconTextView(Context context) {
		super(context);
		applyTypeface();
	}

	private void applyTypeface() {
		setTypeface(FontProvider.getMaterialDesignTypeface(getContext()));
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Any text that is null or has no entry in the map is replaced by an empty string.
		Object code = text == null ? null : FontProvider.ICON_CODES.get(text.toString());
		super.setText(code == null ? "" : String.valueOf(code), type);
	}
}
