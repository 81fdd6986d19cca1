package com.garralix.android.emojicon;

/**
 * Supplies the callback an emoji grid hands picked emojis to. It is asked at each pick, so the
 * callback may change while the grid is shown.
 */
public interface EmojiProvider {
    EmojiGridView.EmojiCallback getCallback();
}
