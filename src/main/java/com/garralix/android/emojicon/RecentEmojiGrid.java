package com.garralix.android.emojicon;

import android.content.Context;

import com.garralix.android.emojicon.model.EmojiItem;

/**
 * The emoji page of recently used emojis, newest first. Picking from this page does not reorder
 * it; picks on the other pages are added through addRecentEmoji.
 */
public class RecentEmojiGrid extends EmojiGridView implements EmojiClickHandler {
    private final RecentEmojiStore store;

    public RecentEmojiGrid(Context context, EmojiItem[] emojis, EmojiClickHandler clickHandler, EmojiProvider provider) {
        super(context, emojis, clickHandler, provider);
        store = RecentEmojiStore.getInstance(context);
        adapter.setEmojis(store.getItems());
    }

    @Override
    public void addRecentEmoji(Context context, EmojiItem emoji) {
        store.push(emoji);
        adapter.setEmojis(store.getItems());
    }
}
