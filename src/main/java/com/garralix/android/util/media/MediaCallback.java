package com.garralix.android.util.media;

import android.net.Uri;

/**
 * Playback events of a player (BaseVideoPlayer.setRenderCallback). Every event has an empty
 * default, so listeners override only the ones they need.
 */
public interface MediaCallback {
    /**
     * The media is loaded and can play.
     */
    default void onPrepared() {}

    /**
     * Playback started.
     */
    default void onStarted() {}

    /**
     * The first video frame is on screen.
     */
    default void onReady() {}

    /**
     * Loading or playing failed; uri is the media that failed, or null.
     */
    default void onError(Throwable error, Uri uri) {}

    /**
     * How much of the media is buffered, in percent.
     */
    default void onBufferUpdate(int percent) {}

    /**
     * Playback reached the end of the media.
     */
    default void onFinished() {}

    /**
     * The surface the video was drawn on is gone.
     */
    default void onSurfaceDestroyed() {}

    /**
     * Playback waits for more data.
     */
    default void onBuffering() {}

    default void onStopped() {}

    default void onPaused() {}

    default void onReleased() {}
}
