package com.garralix.android.emojicon;

import android.content.Context;

import com.garralix.android.emojicon.model.EmojiItem;

/**
 * Told about every emoji picked from a grid, so it can be kept as a recent one.
 */
public interface EmojiClickHandler {
    void addRecentEmoji(Context context, EmojiItem emoji);
}
