package com.garralix.android.emojicon.emoji;

import com.garralix.android.emojicon.model.EmojiItem;

/**
 * Hearts, marks and symbols.
 */
public class PunctuationCategory {
    public static final EmojiItem[] DATA = EmojiItem.fromCodePointRanges(
            new int[]{0x1F493, 0x1F49F}, // hearts
            new int[]{0x2764, 0x2764},   // heavy black heart
            new int[]{0x2753, 0x2755},   // question and exclamation marks
            new int[]{0x2757, 0x2757},
            new int[]{0x2795, 0x2797},   // plus, minus, division
            new int[]{0x2714, 0x2714},   // check mark
            new int[]{0x2716, 0x2716},   // multiplication x
            new int[]{0x2728, 0x2728},   // sparkles
            new int[]{0x2B50, 0x2B50},   // star
            new int[]{0x1F4AF, 0x1F4AF}, // hundred points
            new int[]{0x1F500, 0x1F518}, // arrows and buttons
            new int[]{0x1F534, 0x1F53D}  // shapes
    );
}
