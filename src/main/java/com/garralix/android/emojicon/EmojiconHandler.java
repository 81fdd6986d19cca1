package com.garralix.android.emojicon;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;

/**
 * Gives the emojis in a text their own size. Emojis are drawn by the system font; each run of
 * emoji code points (with their joiners, variation selectors and modifiers) gets an
 * AbsoluteSizeSpan.
 */
public class EmojiconHandler {

    /**
     * @param emojiSize size of the emojis in pixels
     * @param index     first char looked at
     * @param length    number of chars looked at; -1 (or too many) means up to the end
     */
    public static void span(Context context, SpannableStringBuilder text, int emojiSize, int index, int length) {
        int textLength = text.length();
        int start = Math.max(0, Math.min(index, textLength));
        int end = length < 0 || start + length > textLength ? textLength : start + length;

        int runStart = -1;
        int position = start;
        while (position < end) {
            int codePoint = Character.codePointAt(text, position);
            int next = Math.min(end, position + Character.charCount(codePoint));
            if (isEmoji(codePoint) || (runStart >= 0 && isJoiner(codePoint))) {
                if (runStart < 0) {
                    runStart = position;
                }
            } else if (runStart >= 0) {
                setSize(text, runStart, position, emojiSize);
                runStart = -1;
            }
            position = next;
        }
        if (runStart >= 0) {
            setSize(text, runStart, end, emojiSize);
        }
    }

    private static void setSize(SpannableStringBuilder text, int start, int end, int emojiSize) {
        text.setSpan(new AbsoluteSizeSpan(emojiSize), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static boolean isEmoji(int codePoint) {
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2300 && codePoint <= 0x23FF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || codePoint == 0x3030 || codePoint == 0x303D || codePoint == 0x3297 || codePoint == 0x3299;
    }

    private static boolean isJoiner(int codePoint) {
        return codePoint == 0x200D || codePoint == 0xFE0F || codePoint == 0x20E3
                || (codePoint >= 0xE0020 && codePoint <= 0xE007F);
    }
}
