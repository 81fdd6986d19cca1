// Stand-in for ExoPlayer 2.x (pre-2.9) upstream.cache.Cache: the calls the app makes on a media cache.
package com.google.android.exoplayer2.upstream.cache;

import java.util.NavigableSet;
import java.util.Set;

public interface Cache {

    Set<String> getKeys();

    NavigableSet<CacheSpan> getCachedSpans(String key);

    void removeSpan(CacheSpan span);
}
