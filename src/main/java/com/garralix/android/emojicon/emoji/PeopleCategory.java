package com.garralix.android.emojicon.emoji;

import com.garralix.android.emojicon.model.EmojiItem;

/**
 * Faces, gestures and people.
 */
public class PeopleCategory {
    public static final EmojiItem[] DATA = EmojiItem.fromCodePointRanges(
            new int[]{0x1F600, 0x1F64F}, // faces and gestures
            new int[]{0x1F910, 0x1F91F}, // more faces and hands
            new int[]{0x1F440, 0x1F450}, // eyes, mouth, hands
            new int[]{0x1F466, 0x1F478}  // people
    );
}
