/*
 * Video player that sends decoded frames through a VideoTextureRenderer drawing onto a
 * TextureView, instead of decoding directly onto the view. When the view's SurfaceTexture becomes
 * available, or is resized while no renderer exists, attachTextureView builds the renderer once
 * the video size is known. When the renderer's own texture is ready, a Surface on it is handed to
 * the player. Destroying the view's texture releases both Surface and renderer, so the next
 * availability builds new ones. With an encoder set, pendingStart and pendingStop drain it after
 * each drawn frame and finish it when playback ends. Optional tracer marks record timing points.
 */
package com.garralix.android.util.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.garralix.android.fragments.VideoEditorFragment.AssetEntry;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.util.videotexture.VideoTextureRenderer;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Video player that draws its frames through a VideoTextureRenderer.
 */
public class TextureVideoPlayer extends VideoPlayer {

    // Renderer
    VideoTextureRenderer renderer;
    /**
     * Asset map handed to the renderer when it is built and again on each setSources while it
     * exists.
     */
    HashMap<String, AssetEntry> sources;
    Surface surface;
    Stopwatch tracer;


    public TextureVideoPlayer(Context context, HashMap<String, AssetEntry> sources) {
        super(context);
        this.sources = sources;
    }

    /**
     * Free current renderer
     */
    public void releaseRenderer() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * Forwards the configuration to the renderer, if there is one.
     */
    public void sendConfig(JSONObject config) {
        if (renderer != null) {
            renderer.updateConfig(config);
        }
    }

    @Override
    public void setConfig(JSONObject config) {
        // The same label is marked before and after super.setConfig, so the two marks bracket that
        // call.
        if (tracer != null)
            tracer.mark("prepare");
        super.setConfig(config);
        if (tracer != null)
            tracer.mark("prepare");
    }

    @Override
    public void release() {
        // The parent's release runs first, then the renderer is freed.
        super.release();

        releaseRenderer();
    }

    /**
     * Both flags are only read and cleared within this class. pendingStart is consumed by
     * setSurfaceTexture and pendingStop by the ended state in onPlayerStateChanged.
     */
    boolean pendingStart = false;
    boolean pendingStop = false;
    VideoEncoderFromBuffer encoder;

    @Override
    public void setSurfaceTexture(SurfaceTexture st) {
        // Detaches the frame listener before the parent handles the new texture.
        renderer.setFrameListener(null);
        super.setSurfaceTexture(st);

        if (pendingStart) {
            // Drain the encoder after every drawn frame until playback ends
            pendingStart = false;
            // Passes the recording over to the ended branch of onPlayerStateChanged, which makes
            // the final drain.
            pendingStop = true;

            renderer.setRenderCallback(new VideoTextureRenderer.RenderCallback() {
                @Override
                public void onFrameDrawn() {
                    // false asks for the output produced so far without signalling end of stream.
                    encoder.drainEncoder(false);
                }
            });
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        super.onPlayerStateChanged(playWhenReady, playbackState);

        if (playbackState == 3) { // ready
            if (tracer != null)
                tracer.mark("stateReady");

            if (playWhenReady) {
                if (renderer != null) {
                    // The renderer takes its timing from this player only when playback is ready
                    // and meant to play.
                    renderer.setClock(this);
                }
            }

        } else if (playbackState == 4) { // ended
            if (pendingStop) {
                pendingStop = false;
                // Removing the per-frame callback first means no partial drain follows the final
                // one.
                renderer.setRenderCallback(null);

                if (encoder != null) {
                    // true makes the final end-of-stream drain, and only then is recording
                    // stopped.
                    encoder.drainEncoder(true);
                    encoder.stopRecording();
                }
            }
        }
    }

    public void attachTextureView(TextureView textureView) {
        int width = videoWidth, height = videoHeight;
        // With no known video size nothing is built; onSurfaceTextureSizeChanged calls again while
        // the renderer is still null.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Keeps a single renderer; a new one is made only after onSurfaceTextureDestroyed or
        // releaseRenderer clears it.
        if (renderer != null) {
            return;
        }


        renderer = new VideoTextureRenderer(getContext(), textureView.getSurfaceTexture(), width, height, config, sources);
        if (tracer != null)
            tracer.mark("videoTextureRenderer");

        renderer.setPlayer(player);
        renderer.setSurfaceListener(new VideoTextureRenderer.SurfaceReadyListener() {
            @Override
            public void onSurfaceCreated(SurfaceTexture surface) {
                if (tracer != null)
                    tracer.mark("onVideoTextureAvailable");
                // One-shot listener: it is cleared on its first call so the Surface is created
                // once per renderer.
                renderer.setSurfaceListener(null);
                // The player decodes into the renderer's texture, and the renderer then draws onto
                // the TextureView's texture.
                TextureVideoPlayer.this.surface = new Surface(renderer.getSurfaceTexture());
                renderer.resize(videoWidth, videoHeight);

                // If no player exists yet, the Surface is stored but not attached.
                if (player != null) {
                    getPlayer(false).setSurface(TextureVideoPlayer.this.surface);
                }
            }
        });
    }

    @Override
    public void onRenderedFirstFrame() {
        super.onRenderedFirstFrame();
        if (tracer != null)
            tracer.mark("onRenderedFirstFrame");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        if (tracer != null)
            tracer.mark("onSurfaceTextureAvailable");
        attachTextureView((TextureView) videoView);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
        if (renderer == null) {
            attachTextureView((TextureView) videoView);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (this.surface != null) {
            this.surface.release();
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        // The parent's return value tells the TextureView whether to release its SurfaceTexture
        // itself.
        return super.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
    }

    @Override
    boolean usesTextureRenderer() {
        return true;
    }

    /**
     * A renderer built later takes the assets from this field at construction.
     */
    public void setSources(HashMap<String, AssetEntry> sources) {
        this.sources = sources;
        if (renderer != null) {
            renderer.setAssets(sources);
        }
    }

    /**
     * Pauses playback, so no new frames reach the renderer until playback starts again.
     */
    public void pauseRendering() {
        // Only the player is paused; the renderer and its state stay as they are.
        pause();
    }

    public void resumeRendering() {
        // Only resets the renderer's automations and does not restart playback; start must be
        // called separately.
        if (renderer != null) {
            renderer.resetAutomations();
        }
    }
}
