// Stand-in for ExoPlayer 2.x (pre-2.9) mediacodec.MediaCodecRenderer: the base of the video
// renderer and the home of DecoderInitializationException.
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {

    public static class DecoderInitializationException extends Exception {
    }
}
