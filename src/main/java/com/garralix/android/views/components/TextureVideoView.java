/*
 * Plays one video into the view's own surface texture and wraps a single MediaPlayer in a few
 * state flags. The prepared flag gates every call into the player, while startWhenPrepared and
 * seekWhenPrepared hold requests until the prepared callback replays them. The texture callbacks
 * create and free the Surface and call openVideo, so a player exists only while the texture does;
 * setVideoURI is the other path into openVideo. Mute and loop are kept in fields and pushed to
 * each new player. Private listeners update the flags before forwarding player events to the
 * caller's listeners, and onMeasure trims the view to an optional aspect ratio.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import com.garralix.android.util.ErrorLogger;

import java.io.IOException;

/**
 * VideoView on a TextureView: one MediaPlayer renders into the view's surface texture. The player
 * is opened once both a video uri and the surface exist; start, pause and seek requests made
 * before it is prepared are carried out when it is.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface SurfaceListener {
        void onSurfaceAvailable();
        void onSurfaceDestroyed();
    }

    public interface SurfaceUpdateListener {
        void onSurfaceUpdated();
    }

    /**
     * Set by openVideo and nulled by releasePlayer; start checks for null to decide whether to
     * open the video again.
     */
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Uri uri;
    /**
     * True only from the prepared callback until an error or release, so queries on an unprepared
     * player return defaults such as position 0 and duration -1 without touching it.
     */
    private boolean prepared;
    private boolean startWhenPrepared;
    /**
     * Pending seek in milliseconds; 0 means none.
     */
    private int seekWhenPrepared;

    private boolean muted;
    private boolean looping;

    // Requested aspect ratio; -1 keeps the size the layout gives.
    private int aspectWidth = -1;
    private int aspectHeight = -1;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private SurfaceListener surfaceListener;
    private SurfaceUpdateListener surfaceUpdateListener;

    public TextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // A new video drops any seek pending for the previous one, but startWhenPrepared is kept,
        // so a start already requested carries over to this video.
        this.seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (uri == null || surface == null) {
            // Opened again once both are there.
            return;
        }
        // The earlier player is reset and freed first, so each open begins with a fresh
        // MediaPlayer and prepared stays false until the new one reports ready.
        releasePlayer();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(looping);
            applyVolume();
            // Preparation runs in the background; preparedListener continues the sequence when it
            // finishes.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            ErrorLogger.log(e);
            // Open failures take the same path as player errors, so prepared and the pending start
            // are cleared and the caller's error or completion listener is told.
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before the caller's listener runs, so that listener may already call seekTo or
            // start directly.
            prepared = true;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            // The pending seek is applied before the pending start so playback begins at the
            // requested position.
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            if (startWhenPrepared) {
                start();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // A finished video does not start by itself on a later prepare unless start is called
            // again.
            startWhenPrepared = false;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Clearing prepared stops further calls into the failed player; it is not released
            // here, so a later start with this player still non-null only sets the flag.
            prepared = false;
            startWhenPrepared = false;
            if (onErrorListener != null && onErrorListener.onError(mp, what, extra)) {
                return true;
            }
            // Unhandled errors end playback, as MediaPlayer does when this returns false.
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
            // Returning true tells MediaPlayer the error was handled, so it does not fire its own
            // completion callback as well.
            return true;
        }
    };

    private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Info events count as handled only when the caller's listener returns true.
            return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
        }
    };

    public void start() {
        if (prepared) {
            mediaPlayer.start();
        } else if (mediaPlayer == null) {
            // A released player is opened again for the same video.
            openVideo();
        }
        // Set even when playback began at once, so a player reopened after the surface is
        // recreated starts again on its own.
        startWhenPrepared = true;
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Clearing the flag also cancels a start still waiting for preparation.
        startWhenPrepared = false;
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
            // Clearing it here is also what empties the pending seek when the prepared callback
            // replays it through this method.
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public boolean canPause() {
        return prepared;
    }

    public boolean canSeekForward() {
        return prepared;
    }

    public boolean canSeekBackward() {
        return prepared;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void release() {
        releasePlayer();
        // Unlike releasePlayer, which surface loss also uses, this cancels a pending start, so the
        // video stays stopped when a surface comes back.
        startWhenPrepared = false;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    public void setMute(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // Volume is all or nothing: 0 on both channels when muted, full otherwise.
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void setLoop(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    /**
     * Keeps the view at width:height inside the space the layout offers; (-1, -1) removes the
     * ratio again.
     */
    public void setAspectRatio(int width, int height) {
        this.aspectWidth = width;
        this.aspectHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectWidth <= 0 || aspectHeight <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Compares width/height with aspectWidth/aspectHeight by cross-multiplying in integers,
        // then shrinks the side that is too long; for a 1080x1080 measure and 16:9, 1080*9 is less
        // than 1080*16, so height becomes 1080*9/16 = 607 and the result is 1080x607.
        if (width * aspectHeight > height * aspectWidth) {
            width = height * aspectWidth / aspectHeight;
        } else {
            height = width * aspectHeight / aspectWidth;
        }
        setMeasuredDimension(width, height);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        this.onInfoListener = listener;
    }

    public void setTextureVideoViewListener(SurfaceListener listener) {
        this.surfaceListener = listener;
    }

    public void setSurfaceUpdateListener(SurfaceUpdateListener listener) {
        this.surfaceUpdateListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface wraps the texture for MediaPlayer and is freed again in
        // onSurfaceTextureDestroyed.
        surface = new Surface(surfaceTexture);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceAvailable();
        }
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (surfaceListener != null) {
            surfaceListener.onSurfaceDestroyed();
        }
        // The player is released before the surface it draws into, and returning true lets the
        // TextureView free the SurfaceTexture itself.
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Runs for each new frame drawn into the texture.
        if (surfaceUpdateListener != null) {
            surfaceUpdateListener.onSurfaceUpdated();
        }
    }
}
