package com.garralix.android.emojicon.emoji;

import com.garralix.android.emojicon.model.EmojiItem;

/**
 * Animals, plants and weather.
 */
public class NatureCategory {
    public static final EmojiItem[] DATA = EmojiItem.fromCodePointRanges(
            new int[]{0x1F400, 0x1F43C}, // animals
            new int[]{0x1F330, 0x1F344}, // plants
            new int[]{0x1F300, 0x1F30F}, // weather and earth
            new int[]{0x1F311, 0x1F320}  // moon and stars
    );
}
