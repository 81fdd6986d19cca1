package com.garralix.android.emojicon.model;

/**
 * One emoji, held as its text (one or more code points). The text is also the code a reaction
 * is stored under.
 */
public class EmojiItem {
    private final String emoji;

    public EmojiItem(String emoji) {
        this.emoji = emoji;
    }

    public static EmojiItem fromCodePoint(int codePoint) {
        return new EmojiItem(new String(Character.toChars(codePoint)));
    }

    /**
     * Builds one item per code point of every range; each range is {first, last}, both included.
     */
    public static EmojiItem[] fromCodePointRanges(int[]... ranges) {
        int count = 0;
        for (int[] range : ranges) {
            count += range[1] - range[0] + 1;
        }
        EmojiItem[] items = new EmojiItem[count];
        int index = 0;
        for (int[] range : ranges) {
            for (int codePoint = range[0]; codePoint <= range[1]; codePoint++) {
                items[index++] = fromCodePoint(codePoint);
            }
        }
        return items;
    }

    public String getEmoji() {
        return emoji;
    }

    public String getEmojiCode() {
        return emoji;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EmojiItem && emoji.equals(((EmojiItem) o).emoji);
    }

    @Override
    public int hashCode() {
        return emoji.hashCode();
    }
}
