// Stand-in for ExoPlayer 2.x (pre-2.9) video.VideoRendererEventListener; the stand-in renderer reports no events.
package com.google.android.exoplayer2.video;

public interface VideoRendererEventListener {
}
