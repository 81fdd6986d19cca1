package com.garralix.android.util.media;

import android.content.Context;
import android.media.MediaCodec;

/**
 * A player that tells a renderer where playback is: the presentation time of the frame on screen
 * (frameInfo.presentationTimeUs, in microseconds) and the index of the clip playing.
 */
public abstract class PlaybackClock extends BaseVideoPlayer {
    /**
     * Updated by the player for every frame it shows.
     */
    public final MediaCodec.BufferInfo frameInfo = new MediaCodec.BufferInfo();

    public PlaybackClock(Context context) {
        super(context);
    }

    /**
     * Index of the clip playing, counted from 0 in play order.
     */
    public abstract int getClipIndex();
}
