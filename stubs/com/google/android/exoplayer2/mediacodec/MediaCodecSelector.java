// Stand-in for ExoPlayer 2.x (pre-2.9) mediacodec.MediaCodecSelector; no decoder is ever chosen here.
package com.google.android.exoplayer2.mediacodec;

public interface MediaCodecSelector {
}
