/*
 * A single instance per process keeps the list in memory, loaded once from one stored string of
 * emojis joined by SEPARATOR; every push rewrites that string. The last tab is read from and
 * written to preferences directly on each call. The list methods are synchronized, and getItems
 * returns a copy.
 */
package com.garralix.android.emojicon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garralix.android.emojicon.model.EmojiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The recently used emojis, newest first and at most MAX_SIZE of them, and the emoji tab shown
 * last. Both are kept in shared preferences.
 */
public class RecentEmojiStore {
    private static final String PREFERENCE_NAME = "emojicon";
    private static final String PREF_RECENTS = "recent_emojis";
    private static final String PREF_PAGE = "recent_page";
    private static final String SEPARATOR = "~";
    private static final int MAX_SIZE = 40;

    private static RecentEmojiStore instance;

    private final Context context;
    private final List<EmojiItem> items = new ArrayList<>();

    private RecentEmojiStore(Context context) {
        // Keeps the application context so the singleton does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
        String saved = getPreferences().getString(PREF_RECENTS, "");
        if (!TextUtils.isEmpty(saved)) {
            for (String emoji : saved.split(SEPARATOR)) {
                // Empty pieces are skipped, so "a~~b" loads as two items.
                if (!emoji.isEmpty()) {
                    items.add(new EmojiItem(emoji));
                }
            }
        }
    }

    /**
     * Only the first caller's context is used; later calls return the existing instance.
     */
    public static synchronized RecentEmojiStore getInstance(Context context) {
        if (instance == null) {
            instance = new RecentEmojiStore(context);
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public int getLastTab() {
        return getPreferences().getInt(PREF_PAGE, 0);
    }

    public void setLastTab(int tab) {
        getPreferences().edit().putInt(PREF_PAGE, tab).apply();
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized List<EmojiItem> getItems() {
        return new ArrayList<>(items);
    }

    /**
     * Moves the emoji to the front, dropping the oldest one beyond MAX_SIZE, and saves the list.
     */
    public synchronized void push(EmojiItem emoji) {
        // EmojiItem.equals compares the text, so picking one again moves it to the front: pushing
        // B onto [A, B, C] gives [B, A, C].
        items.remove(emoji);
        items.add(0, emoji);
        // A new emoji added to a full list of 40 makes 41, so the oldest is dropped.
        while (items.size() > MAX_SIZE) {
            items.remove(items.size() - 1);
        }
        List<String> emojis = new ArrayList<>();
        for (EmojiItem item : items) {
            emojis.add(item.getEmoji());
        }
        getPreferences().edit().putString(PREF_RECENTS, TextUtils.join(SEPARATOR, emojis)).apply();
    }
}
