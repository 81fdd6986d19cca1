/*
 * Plays video through android.media.MediaPlayer, either one Uri or a list of clips read from a
 * config, and reports events to the inherited callbacks. Each clip is loaded by loadClip, which
 * resets the player and prepares it asynchronously. onPrepared then applies volume and any pending
 * seek, reports ready, and starts playback if it was requested or autoStart is set. onCompletion
 * moves to the next clip, wraps to clip 0 when looping over several clips, or reports the end.
 * Output goes to a Surface made from the TextureView unless a subclass renders the texture itself.
 * A main-thread handler reports progress every second, and an optional second MediaPlayer plays an
 * audio track positioned across all clips.
 */
package com.garralix.android.util.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garralix.android.util.ErrorLogger;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.cache.Cache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Video player on android.media.MediaPlayer drawing into a TextureView. It plays one Uri
 * (setSource) or the clips of a config one after another (setConfig: "clips" with "mediaFile",
 * directly or inside "videoTexture", or "medias" with "url"), and can play an audio track along.
 * States follow the usual player numbering: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
public class VideoPlayer extends PlaybackClock implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Values kept in state and passed to onPlayerStateChanged; getState returns them.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    /**
     * Shared disk cache of downloaded video data. Videos reach this player through the app's
     * video proxy cache, so none is opened here and it stays null until a player opens one.
     */
    public static Cache cache;

    /**
     * Created lazily by getPlayer and null again after release until the next getPlayer call.
     */
    protected MediaPlayer player;
    /**
     * Set here only to a TextureView, by getTextureView or attachView.
     */
    protected View videoView;
    protected int videoWidth;
    protected int videoHeight;
    protected int videoRotation;
    protected JSONObject config;

    /**
     * Built once by createView and moved between parents; getView returns it in preference to the
     * bare videoView.
     */
    private AspectRatioFrameLayout aspectRatioLayout;
    /**
     * The output handed to the player, from a texture or a SurfaceHolder; null while neither is
     * available.
     */
    private Surface surface;
    /**
     * Play order; clipDurations is filled in step with this list, so index i of both refers to the
     * same clip.
     */
    private final List<Uri> clips = new ArrayList<>();
    /**
     * Clip lengths in milliseconds from the config, 0 when unknown; used to place the audio
     * track.
     */
    private final List<Long> clipDurations = new ArrayList<>();
    private int clipIndex = 0;
    private int state = STATE_IDLE;
    /**
     * True from onPrepared until stop, reset, release, an error or the next load.
     */
    private boolean prepared;
    /**
     * True between prepareAsync and onPrepared or an error; start and prepare check it so a
     * loading clip is not loaded again.
     */
    private boolean preparing;
    /**
     * Whether a caller wants playback; onPrepared starts the clip when it is set, which also
     * carries playback on across clip changes.
     */
    private boolean playRequested;
    /**
     * Lets onRenderedFirstFrame fire once per source; cleared by loadFromStart, stop and reset.
     */
    private boolean firstFrameRendered;
    /**
     * Milliseconds to seek to once the current clip is prepared; -1 means none.
     */
    private long pendingSeekMs = -1;
    private float volume = 1f;
    private boolean muted;
    private MediaPlayer audioPlayer;
    private boolean audioPrepared;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each tick reruns onResume, which reports progress and reposts this runnable while playing.
     */
    private final Runnable progressRunnable = this::onResume;

    public VideoPlayer(Context context) {
        super(context);
    }

    /**
     * Creates the media player and the texture view it draws into.
     */
    public void initialize() {
        // With false, an existing player is kept and only created when absent.
        getPlayer(false);
        getTextureView();
    }

    /**
     * The media player, created on first use; with reset a new one replaces the current one.
     */
    public MediaPlayer getPlayer(boolean reset) {
        // A replacement player has no data source, so the prepared flags are cleared with the old
        // one.
        if (reset && player != null) {
            player.release();
            player = null;
            prepared = false;
            preparing = false;
        }
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setOnVideoSizeChangedListener(this);
            // A surface obtained before the player existed is passed on so the new player draws at
            // once.
            if (surface != null) {
                player.setSurface(surface);
            }
        }
        return player;
    }

    public TextureView getTextureView() {
        // Without a context no view is made, and null is returned while videoView is unset.
        if (videoView == null && context != null) {
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(this);
            videoView = textureView;
        }
        return videoView instanceof TextureView ? (TextureView) videoView : null;
    }

    /**
     * Shows the video in parent, keeping the player's aspect ratio and scale mode.
     */
    public void attachTo(ViewGroup parent) {
        createView(parent, aspectRatio, scaleMode);
    }

    /**
     * Renderers that draw the frames themselves return true; the view's texture is then theirs.
     */
    boolean usesTextureRenderer() {
        return false;
    }

    @Override
    public void setSource(Uri uri) {
        // Earlier clips are dropped; a null uri leaves the list empty, so loadFromStart loads
        // nothing.
        clips.clear();
        clipDurations.clear();
        if (uri != null) {
            clips.add(uri);
            clipDurations.add(0L);
        }
        loadFromStart();
    }

    @Override
    public void setConfig(JSONObject config) {
        this.config = config;
        clips.clear();
        clipDurations.clear();
        if (config != null) {
            // A clip's own mediaFile wins; only when it is empty is videoTexture's used, and then
            // videoTexture's duration overrides the clip's. For example,
            // {"duration":5000,"videoTexture":{"mediaFile":"a.mp4"}} adds a.mp4 with 5000.
            JSONArray jsClips = config.optJSONArray("clips");
            if (jsClips != null) {
                for (int i = 0; i < jsClips.length(); i++) {
                    JSONObject clip = jsClips.optJSONObject(i);
                    // Entries that are not objects are skipped.
                    if (clip == null) {
                        continue;
                    }
                    JSONObject videoTexture = clip.optJSONObject("videoTexture");
                    String file = clip.optString("mediaFile");
                    long duration = clip.optLong("duration", 0);
                    if (TextUtils.isEmpty(file) && videoTexture != null) {
                        file = videoTexture.optString("mediaFile");
                        duration = videoTexture.optLong("duration", duration);
                    }
                    addClip(file, duration);
                }
            }
            // medias entries are appended after any clips; duration is read as a double and
            // rounded, so 2.6 becomes 3.
            JSONArray medias = config.optJSONArray("medias");
            if (medias != null) {
                for (int i = 0; i < medias.length(); i++) {
                    JSONObject media = medias.optJSONObject(i);
                    if (media != null) {
                        addClip(media.optString("url"), Math.round(media.optDouble("duration", 0.0)));
                    }
                }
            }
        }
        loadFromStart();
    }

    /**
     * A missing or empty file adds neither a clip nor a duration, keeping the two lists the same
     * length.
     */
    private void addClip(String file, long duration) {
        if (!TextUtils.isEmpty(file)) {
            clips.add(Uri.parse(file));
            clipDurations.add(duration);
        }
    }

    private void loadFromStart() {
        clipIndex = 0;
        pendingSeekMs = -1;
        firstFrameRendered = false;
        prepared = false;
        preparing = false;
        if (!clips.isEmpty()) {
            loadClip(0);
        }
    }

    private void loadClip(int index) {
        // An index outside the list is ignored and clipIndex keeps its value.
        if (index < 0 || index >= clips.size()) {
            return;
        }
        clipIndex = index;
        Uri uri = clips.get(index);
        try {
            MediaPlayer mp = getPlayer(false);
            // reset returns the player to the idle state, where MediaPlayer accepts a new data
            // source.
            mp.reset();
            prepared = false;
            preparing = true;
            mp.setDataSource(context, uri);
            if (surface != null) {
                mp.setSurface(surface);
            }
            // The player loops by itself only with a single clip; with several, onCompletion wraps
            // to clip 0.
            mp.setLooping(looping && clips.size() == 1);
            mp.prepareAsync();
            // Entering BUFFERING here lets the later READY from onPrepared fire the onPrepared
            // callback.
            onPlayerStateChanged(playRequested, STATE_BUFFERING);
        } catch (Exception e) {
            // The player stays reset with no source; the failure is logged and reported with the
            // clip's uri.
            preparing = false;
            ErrorLogger.log(e);
            if (readyCallback != null) {
                readyCallback.onError(e, uri);
            }
        }
    }

    /**
     * Reacts to a state change: ready tells the listeners the media is prepared, buffering that
     * it waits for data, and ended that playback reached the end.
     */
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The onPrepared callback fires only on a BUFFERING to READY change, so it also fires when
        // an info-reported buffering stall ends.
        int previous = state;
        state = playbackState;
        if (playbackState == STATE_READY) {
            if (previous == STATE_BUFFERING && readyCallback != null) {
                readyCallback.onPrepared();
            }
        } else if (playbackState == STATE_BUFFERING) {
            if (readyCallback != null) {
                readyCallback.onBuffering();
            }
        } else if (playbackState == STATE_ENDED) {
            // Clears the play flags and stops the progress loop before listeners hear of the end.
            playing = false;
            playRequested = false;
            handler.removeCallbacks(progressRunnable);
            if (readyCallback != null) {
                readyCallback.onFinished();
            }
            if (completionCallback != null) {
                completionCallback.onCompleted();
            }
        }
    }

    /**
     * The first frame of the media is on screen; told once per source.
     */
    public void onRenderedFirstFrame() {
        if (firstFrameRendered) {
            return;
        }
        firstFrameRendered = true;
        if (stateCallback != null) {
            stateCallback.onComplete();
        }
        if (readyCallback != null) {
            readyCallback.onReady();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        preparing = false;
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        applyVolume();
        // The pending seek is applied before start so playback begins at that position.
        if (pendingSeekMs >= 0) {
            mp.seekTo((int) pendingSeekMs);
            pendingSeekMs = -1;
        }
        // playRequested carries a start made during loading, or the move to a following clip.
        boolean play = playRequested || autoStart;
        onPlayerStateChanged(play, STATE_READY);
        if (play) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With three clips, finishing index 1 loads index 2; finishing index 2 loads index 0 only
        // when looping. With one looping clip no branch applies.
        if (clipIndex + 1 < clips.size()) {
            playRequested = true;
            loadClip(clipIndex + 1);
        } else if (looping && clips.size() > 1) {
            playRequested = true;
            loadClip(0);
        } else if (!looping) {
            onPlayerStateChanged(false, STATE_ENDED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Clearing prepared makes a later start call prepare, which reloads the clip at clipIndex.
        prepared = false;
        preparing = false;
        playing = false;
        // The index is checked because the clip list may be empty.
        Uri uri = clipIndex < clips.size() ? clips.get(clipIndex) : null;
        if (readyCallback != null) {
            readyCallback.onError(new Exception("video player error " + what + "/" + extra), uri);
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // One of two first-frame signals; onSurfaceTextureUpdated is the other, and the flag in
        // onRenderedFirstFrame keeps the report single.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            onRenderedFirstFrame();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            onPlayerStateChanged(playRequested, STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            onPlayerStateChanged(playRequested, STATE_READY);
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (readyCallback != null) {
            readyCallback.onBufferUpdate(percent);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // Zero sizes, for media without video or not yet known, are skipped so the ratio never
        // divides by zero.
        if (aspectRatioLayout != null && width > 0 && height > 0) {
            aspectRatioLayout.setAspectRatio((float) width / height);
        }
    }

    /**
     * Sends the player's output to the given texture.
     */
    public void setSurfaceTexture(SurfaceTexture st) {
        // The previous Surface is released before a new one wraps the texture.
        if (surface != null) {
            surface.release();
        }
        surface = st != null ? new Surface(st) : null;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // When a subclass renders the texture itself, the player's output is not routed to it
        // here.
        if (!usesTextureRenderer()) {
            setSurfaceTexture(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (readyCallback != null) {
            readyCallback.onSurfaceDestroyed();
        }
        // Only a Surface made from this texture is released; a renderer-owned texture is left to
        // the renderer.
        if (!usesTextureRenderer()) {
            if (player != null) {
                player.setSurface(null);
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        if (player != null && prepared) {
            // Milliseconds times 1000 gives the microseconds renderers read from frameInfo, so
            // 1500 ms becomes 1 500 000 us.
            frameInfo.presentationTimeUs = player.getCurrentPosition() * 1000L;
        }
        // Covers playback where the rendering-start info is not delivered.
        if (!firstFrameRendered && playing) {
            onRenderedFirstFrame();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This Surface comes from the holder and is not released here; surfaceDestroyed only drops
        // the reference.
        surface = holder.getSurface();
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (readyCallback != null) {
            readyCallback.onSurfaceDestroyed();
        }
        if (player != null) {
            player.setSurface(null);
        }
        surface = null;
    }

    @Override
    public int getClipIndex() {
        return clipIndex;
    }

    @Override
    public void start() {
        // Set before the prepared check so a start during loading is honoured by onPrepared.
        playRequested = true;
        if (prepared && player != null) {
            if (!player.isPlaying()) {
                player.start();
            }
            if (audioPlayer != null && audioPrepared && !audioPlayer.isPlaying()) {
                audioPlayer.start();
            }
            // onStarted callbacks fire only on the change from not playing to playing.
            boolean wasPlaying = playing;
            playing = true;
            if (!wasPlaying) {
                if (readyCallback != null) {
                    readyCallback.onStarted();
                }
                if (completionCallback != null) {
                    completionCallback.onStarted();
                }
            }
            onResume();
        } else if (!preparing) {
            prepare();
        }
    }

    @Override
    public void pause() {
        playRequested = false;
        if (prepared && player != null && player.isPlaying()) {
            player.pause();
        }
        if (audioPlayer != null && audioPrepared && audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
        if (playing) {
            playing = false;
            if (readyCallback != null) {
                readyCallback.onPaused();
            }
        }
        // Drops the pending tick and reports the paused position once; playing is now false, so
        // onResume posts no new tick.
        handler.removeCallbacks(progressRunnable);
        onResume();
    }

    @Override
    public void stop() {
        playRequested = false;
        handler.removeCallbacks(progressRunnable);
        // The native stop is only called once a source is set, and an IllegalStateException from
        // it is logged rather than thrown.
        if (player != null && (prepared || preparing)) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                ErrorLogger.log(e);
            }
        }
        // The audio is rewound rather than stopped, so it stays prepared for the next start.
        if (audioPlayer != null && audioPrepared) {
            audioPlayer.pause();
            audioPlayer.seekTo(0);
        }
        prepared = false;
        preparing = false;
        playing = false;
        firstFrameRendered = false;
        state = STATE_IDLE;
        if (readyCallback != null) {
            readyCallback.onStopped();
        }
    }

    @Override
    public void reset() {
        // The clip list is kept, so a later prepare reloads clip 0.
        handler.removeCallbacks(progressRunnable);
        if (player != null) {
            player.reset();
        }
        prepared = false;
        preparing = false;
        playing = false;
        firstFrameRendered = false;
        clipIndex = 0;
        pendingSeekMs = -1;
        state = STATE_IDLE;
    }

    /**
     * Loads the current clip, when one is set and it is not loaded or loading yet.
     */
    @Override
    public void prepare() {
        // Without clips this does nothing.
        if (!prepared && !preparing && !clips.isEmpty()) {
            loadClip(clipIndex);
        }
    }

    @Override
    public void release() {
        handler.removeCallbacks(progressRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
        releaseAudioTrack();
        prepared = false;
        preparing = false;
        playing = false;
        released = true;
        state = STATE_IDLE;
        if (readyCallback != null) {
            readyCallback.onReleased();
        }
    }

    @Override
    public boolean isReady() {
        return prepared;
    }

    @Override
    public boolean isLoaded() {
        // Reports the same as isPlaying.
        return isPlaying();
    }

    @Override
    public boolean isPlaying() {
        return prepared && player != null && player.isPlaying();
    }

    @Override
    public void seekTo(long position) {
        // Before preparation the position is kept and applied by onPrepared.
        if (prepared && player != null) {
            player.seekTo((int) position);
        } else {
            pendingSeekMs = position;
        }
        if (audioPlayer != null && audioPrepared) {
            // The audio spans all clips, so its position adds the lengths of earlier clips: with
            // durations 4000 and 6000, position 1500 in clip 1 seeks the audio to 5500.
            audioPlayer.seekTo((int) (clipOffset(clipIndex) + position));
        }
    }

    /**
     * Moves to positionMs within the clip at clipIndex, loading that clip when another one plays.
     */
    public void seekTo(int clipIndex, long positionMs) {
        // For another valid clip the position is stored as pending and applied when that clip is
        // prepared; the same or an invalid index seeks within the current clip.
        if (clipIndex != this.clipIndex && clipIndex >= 0 && clipIndex < clips.size()) {
            pendingSeekMs = positionMs;
            loadClip(clipIndex);
            if (audioPlayer != null && audioPrepared) {
                audioPlayer.seekTo((int) (clipOffset(clipIndex) + positionMs));
            }
        } else {
            seekTo(positionMs);
        }
    }

    private long clipOffset(int index) {
        long offset = 0;
        // Sums durations of clips before index; unknown lengths count as 0.
        for (int i = 0; i < index && i < clipDurations.size(); i++) {
            offset += clipDurations.get(i);
        }
        return offset;
    }

    @Override
    public long getPosition() {
        // Returns 0 until the clip is prepared.
        return prepared && player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void setVolume(float loudness) {
        volume = loudness;
        applyVolume();
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
        // Keeps the inherited audioEnabled flag the inverse of muted.
        audioEnabled = !muted;
        applyVolume();
    }

    private void applyVolume() {
        // Muting keeps the stored volume, so unmuting restores it.
        float v = muted ? 0f : volume;
        if (player != null) {
            player.setVolume(v, v);
        }
        if (audioPlayer != null) {
            audioPlayer.setVolume(v, v);
        }
    }

    @Override
    public void setLooping(boolean value) {
        super.setLooping(value);
        if (player != null) {
            // Same single-clip rule as loadClip.
            player.setLooping(value && clips.size() == 1);
        }
    }

    /**
     * Jumps to the clip at index, at fraction (0 to 1) of the clip when it is the one playing.
     */
    @Override
    public void setSpeed(int index, float fraction) {
        if (index == clipIndex && prepared && player != null) {
            // The fraction is clamped to 0..1: a clip of 20000 ms at 0.25 seeks to 5000, and at
            // 1.5 seeks to 20000.
            seekTo((long) (player.getDuration() * Math.max(0f, Math.min(1f, fraction))));
        } else {
            // Another clip starts at position 0.
            seekTo(index, 0);
        }
    }

    /**
     * Moves to percent (0 to 100) of the current clip.
     */
    @Override
    public void setRepeatMode(int percent) {
        if (prepared && player != null) {
            long duration = player.getDuration();
            // 50 percent of 8000 ms gives 4000; 150 gives 12000, which is clamped to 8000.
            long position = (long) ((percent / 100f) * duration);
            seekTo(Math.min(Math.max(0, position), duration));
        }
    }

    @Override
    public View getView() {
        return aspectRatioLayout != null ? aspectRatioLayout : videoView;
    }

    /**
     * Puts the video, inside a frame that keeps aspectRatio, at index 0 of parent. The frame is
     * made once and moved between parents.
     */
    @Override
    public View createView(ViewGroup parent, float aspectRatio, int scaleMode) {
        if (context == null) {
            return null;
        }
        this.aspectRatio = aspectRatio;
        this.scaleMode = scaleMode;
        // Built on the first call; the TextureView from getTextureView becomes its only child.
        if (aspectRatioLayout == null) {
            TextureView textureView = getTextureView();
            aspectRatioLayout = new AspectRatioFrameLayout(context);
            aspectRatioLayout.setTag("playerReusableView");
            aspectRatioLayout.addView(textureView);
        }
        aspectRatioLayout.setAspectRatio(aspectRatio);
        aspectRatioLayout.setResizeMode(scaleMode);

        // The frame moves only when the parent changes, keeping its earlier layout params; index 0
        // places it beneath the parent's other children.
        ViewGroup oldParent = (ViewGroup) aspectRatioLayout.getParent();
        if (parent != null && oldParent != parent) {
            ViewGroup.LayoutParams layoutParams;
            if (oldParent != null) {
                oldParent.removeView(aspectRatioLayout);
                layoutParams = aspectRatioLayout.getLayoutParams();
            } else {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            }
            parent.addView(aspectRatioLayout, 0, layoutParams);
        }
        return aspectRatioLayout;
    }

    @Override
    public View createFullscreenView(ViewGroup root, float factor, int normalId) {
        return getTextureView();
    }

    /**
     * Draws into view when it is a TextureView.
     */
    @Override
    public void attachView(View view) {
        // Views that are not TextureViews are ignored.
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            videoView = textureView;
            textureView.setSurfaceTextureListener(this);
            // A texture that is already available gets no new callback, so it is handed over here
            // directly.
            if (textureView.isAvailable()) {
                onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
            }
        }
    }

    @Override
    public void setScaleMode(int mode) {
        super.setScaleMode(mode);
        if (aspectRatioLayout != null) {
            aspectRatioLayout.setResizeMode(mode);
        }
    }

    /**
     * Reports the position to the progress listener, and again every second while playing.
     */
    @Override
    public void onResume() {
        // onResume is the only place the runnable is posted, and removing it first keeps at most
        // one tick pending.
        handler.removeCallbacks(progressRunnable);
        if (player == null || !prepared) {
            return;
        }
        if (progressListener != null) {
            // Position and duration are in milliseconds; the remaining four values are passed as
            // 0.
            progressListener.onProgress(player.getCurrentPosition(), player.getDuration(), 0, 0, 0, 0);
        }
        if (playing) {
            handler.postDelayed(progressRunnable, 1000);
        }
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Plays track (its downloaded "filePath", else its "url") along with the video. listener is
     * told once the track is ready; the track then follows start, pause and seeks.
     */
    public void setAudioTrack(JSONObject track, MediaPlayer.OnPreparedListener listener) {
        // Any earlier track is released first; a null track or one with neither path leaves no
        // track.
        releaseAudioTrack();
        if (track == null) {
            return;
        }
        String path = track.optString("filePath");
        if (TextUtils.isEmpty(path)) {
            path = track.optString("url");
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            audioPlayer = new MediaPlayer();
            audioPlayer.setDataSource(context, Uri.parse(path));
            // audioPrepared gates every use of the audio player in start, pause, stop and seeks.
            audioPlayer.setOnPreparedListener(mp -> {
                audioPrepared = true;
                applyVolume();
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            });
            audioPlayer.prepareAsync();
        } catch (Exception e) {
            ErrorLogger.log(e);
            // A failed setup leaves no track behind.
            releaseAudioTrack();
        }
    }

    private void releaseAudioTrack() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        audioPrepared = false;
    }
}
