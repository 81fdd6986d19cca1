// Stand-in for ExoPlayer 2.x (pre-2.9) drm.FrameworkMediaCrypto; this build plays no protected media.
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {
}
