// Stand-in for ExoPlayer 2.x (pre-2.9) ExoPlaybackException; no registry serves that ExoPlayer.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
