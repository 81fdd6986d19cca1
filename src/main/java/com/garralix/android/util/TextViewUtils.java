/*
 * Sets a TextView's text; the view must be non-null.
 */
package com.garralix.android.util;

import android.widget.TextView;

public class TextViewUtils {

	public static void setText(TextView textView, CharSequence text) {
		textView.setText(text);
	}

}
