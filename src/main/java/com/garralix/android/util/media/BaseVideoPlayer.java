/*
 * Abstract base for video players that holds the playback flags and callback slots shared by its
 * subclasses. The setters here only store values; reading them and acting on them happens in the
 * subclasses' implementations of the abstract methods. clearCallbacks drops all five callback
 * fields at once, so callbacks set before it are never invoked afterwards. The abstract methods
 * cover source, views, playback control, seeking, volume, speed, configuration and release, which
 * callers invoke through this type without knowing the concrete player.
 */
package com.garralix.android.util.media;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/**
 * Base class of the video players.
 */
public abstract class BaseVideoPlayer {

    // Context the player was created with
    final Context context;

    // State related settings
    boolean autoStart = true;
    /**
     * Defaults to true, so playback repeats unless setLooping(false) is called.
     */
    boolean looping = true;
    boolean playing;
    /**
     * Defaults to 4:3, which is about 1.333.
     */
    protected float aspectRatio = 4.0f / 3.0f;
    protected int scaleMode = 0;
    boolean released = false;
    boolean audioEnabled = true;

    // Callbacks
    PlayerCompletionListener stateCallback;
    ProgressCallback progressListener;
    PlaybackListener completionCallback;
    MediaCallback readyCallback;
    CompletionCallback renderCallback;
    public interface PlaybackListener {
        void onStarted(); void onCompleted();
    }

    public interface ProgressCallback {
        void onProgress(long currentPosition, long totalPosition, int bufferingPercent, long bufferedSize, long bufferedPosition, int percent_);
    }

    public interface CompletionCallback {
        void onComplete();
    }

    // Constructor
    public BaseVideoPlayer(Context context) {
        this.context = context;
    }

    public void setAutoStart(boolean value) {
        autoStart = value;
    }

    /**
     * Stores the MediaCallback in readyCallback, the field of that type; renderCallback is a
     * different type and is not set here.
     */
    public void setRenderCallback(MediaCallback listener) {
        readyCallback = listener;
    }

    public void setStateCallback(PlayerCompletionListener listener) {
        stateCallback = listener;
    }

    public void setProgressListener(ProgressCallback listener) {
        progressListener = listener;
    }

    public Context getContext() {
        return context;
    }

    public void setCompletionCallback(PlaybackListener listener) {
        completionCallback = listener;
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    public void setLooping(boolean value) {
        looping = value;
    }

    /**
     * Returns the stored playing flag without asking the underlying player, unlike the abstract
     * isPlaying.
     */
    public boolean isPlaying2() {
        return playing;
    }

    /**
     * Empty hooks, so subclasses override only the lifecycle events they need.
     */
    public void onResume() {}

    public void onPause() {}

    /**
     * Only the listener fields are cleared; flags and the player's state stay as they are.
     */
    public void clearCallbacks() {
        readyCallback = null;
        stateCallback = null;
        progressListener = null;
        completionCallback = null;
        renderCallback = null;
    }


    // Virtual methods
    public abstract void setSource(Uri uri);
    public abstract void setRepeatMode(int count);

    public abstract View getView();

    public abstract View createView(ViewGroup root, float factor, int normalId);
    public abstract View createFullscreenView(ViewGroup root, float factor, int normalId);

    public abstract void setMuted(boolean enabled);

    public abstract void prepare();

    public abstract boolean isLoaded();

    /**
     * True once the player can play, that is its media is prepared.
     */
    public abstract boolean isReady();

    public abstract boolean isPlaying();

    public abstract void start();

    public abstract void stop();

    public abstract void pause();

    public abstract void reset();

    public abstract void seekTo(long position);

    public abstract long getPosition();

    public abstract int getState();

    public abstract void setVolume(float loudness);

    public abstract void setSpeed(int index, float loopQuantized);


    public abstract void attachView(View player);

    public abstract void setConfig(JSONObject config);


    public abstract void release();
}
