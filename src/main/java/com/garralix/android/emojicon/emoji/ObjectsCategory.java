package com.garralix.android.emojicon.emoji;

import com.garralix.android.emojicon.model.EmojiItem;

/**
 * Celebrations, things, tools and food.
 */
public class ObjectsCategory {
    public static final EmojiItem[] DATA = EmojiItem.fromCodePointRanges(
            new int[]{0x1F380, 0x1F393}, // celebrations
            new int[]{0x1F3A0, 0x1F3CA}, // activities and sport
            new int[]{0x1F345, 0x1F37C}, // food and drink
            new int[]{0x1F4A1, 0x1F4FC}, // office and media objects
            new int[]{0x1F527, 0x1F52E}  // tools
    );
}
