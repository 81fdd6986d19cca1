/*
 * Converts between collections and org.json arrays: it slices any collection by position and
 * copies a JSONArray into a set of longs or a list. Both JSONArray helpers return null for a null
 * array.
 */
package com.garralix.android.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

public class CollectionUtils {
    /**
     * Walks the whole collection and keeps the positions in [startIndex, startIndex +
     * lengthToInclude). For example, start 2 with length 3 keeps positions 2 to 4.
     */
    public static <T> List<T> subList(Collection<T> coll, int startIndex, int lengthToInclude) {
        Iterator<T> it = coll.iterator();
        boolean hasNext = it.hasNext();
        int count = 0;
        List<T> sublist = new ArrayList<>();
        while (hasNext) {
            T next = it.next();
            if (count >= startIndex && count < startIndex + lengthToInclude) {
                sublist.add(next);
            }
            count = count + (hasNext ? 1 : 0);
            hasNext = it.hasNext();
        }
        return sublist;
    }

    public static LinkedHashSet<Long> toLongSet(JSONArray idsArray) {
        if (idsArray == null) {
            return null;
        }
        LinkedHashSet<Long> idsSet = new LinkedHashSet<>();
        // Unparseable entries become -1, and duplicates collapse while keeping first-seen order.
        for (int i = 0, length = idsArray.length(); i < length; idsSet.add(idsArray.optLong(i, -1L)), i++);

        return idsSet;
    }

    public static <T> ArrayList<T> toList(JSONArray photosArray) {
        if (photosArray == null) {
            return null;
        }
        ArrayList<T> list = new ArrayList<>();
        // Unchecked cast, so element types are not verified.
        for (int i = 0, length = photosArray.length(); i < length; list.add((T) photosArray.opt(i)), i++);
        return list;
    }
}
