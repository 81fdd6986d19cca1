/*
 * Video renderer for ExoPlayer built on MediaCodecVideoRenderer. The constructor passes every
 * argument straight to the base class, and the processOutputBuffer override delegates unchanged,
 * so decoding and frame release behave exactly as in the base renderer.
 */
package com.garralix.android.util.media;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.nio.ByteBuffer;

/**
 * ExoPlayer video renderer.
 */
public class CodecVideoRenderer extends MediaCodecVideoRenderer {

    public long lastDecodedTimeUs;

    /**
     * allowedJoiningTimeMs is how long the renderer may keep showing frames while joining
     * playback, and maxDroppedFrames is how many dropped frames accumulate before the event
     * listener is notified.
     */
    public CodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFrames) {
        super(context, mediaCodecSelector, allowedJoiningTimeMs, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener, maxDroppedFrames);
    }

    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer, int bufferIndex, int bufferFlags, long bufferPresentationTimeUs, boolean shouldSkip) throws ExoPlaybackException {
        // Returning true tells ExoPlayer the buffer was fully handled (rendered, dropped or
        // skipped). Returning false makes it offer the same buffer again later.
        return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags, bufferPresentationTimeUs, shouldSkip);
    }
}
