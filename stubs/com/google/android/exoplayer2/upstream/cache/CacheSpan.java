// Stand-in for ExoPlayer 2.x (pre-2.9) upstream.cache.CacheSpan: a cached piece of a resource and its file.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public class CacheSpan {
    /** The file holding this span's data, or null when it is not cached. */
    public File file;
}
