/*
 * Receives byte-count progress for one URL, with done set at end of stream.
 */
package com.garralix.android.util.glide;

import com.bumptech.glide.load.engine.GlideException;

/**
 * Glide加载进度监听
 */

public interface ProgressListener {
    void onProgress(String url, long currentProgress, long totalProgress, boolean done, GlideException e);
}
