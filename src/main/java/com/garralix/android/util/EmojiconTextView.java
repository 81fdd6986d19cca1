/*
 * Text view that copies every text it is given into a SpannableStringBuilder and lets
 * EmojiconHandler add spans using emojiconSize, emojiconTextStart and emojiconTextLength. The
 * constructors read these three values from XML attributes, with the size defaulting to the
 * current text size, then set the current text again so the spans use them.
 */
package com.garralix.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garralix.android.emojicon.EmojiconHandler;
import com.garralix.android.emojicon.R;
import com.garralix.android.views.components.TextViewBody;

public class EmojiconTextView extends TextViewBody {
    private int emojiconSize;
    private int emojiconTextStart = 0;
    private int emojiconTextLength = -1;

    public EmojiconTextView(Context context) {
        super(context);
        readAttributes(null);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            emojiconSize = (int) getTextSize();
        } else {
            // When an attribute is absent, the start defaults to 0 and the length to -1.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
            emojiconSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
            emojiconTextStart = a.getInteger(R.styleable.Emojicon_emojiconTextStart, 0);
            emojiconTextLength = a.getInteger(R.styleable.Emojicon_emojiconTextLength, -1);

            a.recycle();
        }
        // set text again for span update
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        EmojiconHandler.span(getContext(), spannable, emojiconSize, emojiconTextStart, emojiconTextLength);
        super.setText(spannable, type);
    }

    /**
     * Only stores the size; spans already applied keep the old size until setText is called again.
     */
    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
    }
}
