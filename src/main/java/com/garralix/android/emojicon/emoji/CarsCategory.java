package com.garralix.android.emojicon.emoji;

import com.garralix.android.emojicon.model.EmojiItem;

/**
 * Vehicles, traffic and places.
 */
public class CarsCategory {
    public static final EmojiItem[] DATA = EmojiItem.fromCodePointRanges(
            new int[]{0x1F680, 0x1F6C5}, // transport and signs
            new int[]{0x1F3E0, 0x1F3F0}, // buildings
            new int[]{0x1F5FB, 0x1F5FF}  // landmarks
    );
}
