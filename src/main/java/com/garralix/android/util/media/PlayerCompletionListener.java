package com.garralix.android.util.media;

/**
 * Told once the player shows its first video frame (BaseVideoPlayer.setStateCallback).
 */
public interface PlayerCompletionListener {
    void onComplete();
}
