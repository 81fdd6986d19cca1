/*
 * Plays video through a lazily built TextureVideoView, which is wrapped in one reusable
 * AspectRatioFrameLayout, and reports to the base class's ready, completion, state and progress
 * callbacks. setSource loads a URI and prepares it without starting. start then either begins
 * playback directly or leaves it to the prepared listener. The active flag gates start, pause and
 * stop, and playing is set once preparation finishes, or by start itself below API 17. The start
 * and first-frame events come from a surface update listener below API 17 and from onInfo from API
 * 17. onResume reports progress and reposts itself on a Handler while isPlaying2 holds.
 */
package com.garralix.android.util.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garralix.android.util.AndroidVersions;
import com.garralix.android.views.components.TextureVideoView;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import org.json.JSONObject;

public class TextureVideoPlayer2 extends BaseVideoPlayer implements MediaPlayer.OnInfoListener {
	/**
	 * Set by start and cleared by pause or stop. The prepared listener checks it, so a pause or
	 * stop before preparation ends cancels the deferred start.
	 */
	boolean active;
	private TextureVideoView videoView;
    private AspectRatioFrameLayout aspectRatioLayout;

	public TextureVideoPlayer2(Context context) {
		super(context);
	}

	@Override
	public void reset() {

	}

	@Override
	public void prepare() {

	}

	@Override
	public void start() {
		// The active flag makes repeated start calls no-ops until pause or stop clears it.
		if (active) {
			return;
		}
		this.active = true;

		// Already playing: setting active is all that is needed.
		if (getVideoView().isPlaying()) {
			return;
		}

		// Below API 17, start does not wait for a prepared callback. It marks the video ready and
		// reports onPrepared itself, so the branch below goes straight to startPlayback.
		if (!isApi17()) {
			getVideoView().setSurfaceUpdateListener(null);

			playing = true;

			if (readyCallback != null) {
				readyCallback.onPrepared();
			}
		}

		// From API 17, playing stays false until a prepared listener has fired. In that case
		// prepareVideo(true) starts playback from the listener; otherwise playback starts now.
		if (!getVideoView().isPlaying()) {
			if (!playing) {
				prepareVideo(true);
			} else {
				startPlayback();
			}
		}
	}

	private void notifyStarted() {
		notifyListeners(true);
	}

	/**
	 * seek only decides whether stateCallback.onComplete is sent. Each non-null readyCallback and
	 * completionCallback gets onStarted regardless.
	 */
	private void notifyListeners(boolean seek) {
		if (readyCallback != null) {
			readyCallback.onStarted();
		}

		if (completionCallback != null) {
			completionCallback.onStarted();
		}

		if (seek && stateCallback != null) {
			stateCallback.onComplete();
		}
	}

	private void startPlayback() {
		getVideoView().start();

		boolean isApi17 = isApi17();
		if (!isApi17) {
			// Passing false defers onComplete until the first surface update below.
			// That listener removes itself, so it fires once.
			notifyListeners(isApi17);
			if (stateCallback != null) {

				// Below API 17 the first rendered frame is detected via the surface update
				getVideoView().setSurfaceUpdateListener(new TextureVideoView.SurfaceUpdateListener() {
					@Override
					public void onSurfaceUpdated() {
						getVideoView().setSurfaceUpdateListener(null);

						if (stateCallback != null) {
							stateCallback.onComplete();
						}
						// Frames are now showing, so this pushes a progress update and schedules
						// the next one.
						onResume();
					}
				});
			}
		} else {
			// The start is reported now; onComplete waits for the first rendered frame (info 3).
			notifyListeners(false);
		}
	}

	@Override
	public void pause() {
		if (!active) {
			return;
		}

		this.active = false;

		// Drops any pending first-frame listener so it cannot report onComplete after the pause.
		getVideoView().setSurfaceUpdateListener(null);
		if (getVideoView().isPlaying() && getVideoView().canPause()) {
			getVideoView().pause();
		}
		// Sends one last progress update. onResume also clears the queued tick and reposts only
		// while isPlaying2 holds.
		onResume();
	}

	@Override
	public void stop() {
		if (!active) {
			return;
		}

		this.active = false;

		getVideoView().setSurfaceUpdateListener(null);
		if (getVideoView().isPlaying()) {
			getVideoView().release();
		}
		onResume();
	}

	@Override
	public void seekTo(long msec) {
		// Parsing the decimal string makes a value outside int range throw NumberFormatException
		// instead of wrapping.
		int msecInt = Integer.parseInt(String.valueOf(msec));
		// Seeks only when the target differs from the current position and the view allows that
		// direction. An equal target leaves the position as is, and onResume reports the position
		// either way.
		if (getVideoView().getCurrentPosition() < msecInt && getVideoView().canSeekForward()) {
			getVideoView().seekTo(msecInt);
		} else if (getVideoView().getCurrentPosition() > msecInt && getVideoView().canSeekBackward()) {
			getVideoView().seekTo(msecInt);
		}
		onResume();
	}

	@Override
	public void setMuted(boolean muted) {

	}

	@Override
	public void setVolume(float volume) {
		// Volume maps only to mute: 0 mutes and any other value unmutes.
		getVideoView().setMute(volume == 0);
	}

	@Override
	public void setSpeed(int mode, float initialSpeed) {

	}

	@Override
	public void release() {
		// Cancels queued progress ticks so onResume no longer runs against the released view.
		handler.removeCallbacksAndMessages(null);
		getVideoView().setSurfaceUpdateListener(null);
		getVideoView().release();
	}

	@Override
	public int getState() {
		return 0;
	}

	@Override
	public void setConfig(JSONObject player) {

	}

	@Override
	public void setAutoStart(boolean autoStart) {
        super.setAutoStart(autoStart);
		// Looping follows the auto start setting.
		getVideoView().setLoop(autoStart);
	}

	@Override
	public void attachView(View view) {

	}

	@Override
	public void setSource(Uri uri) {
        // A new source needs a fresh prepare, so start must not treat the video as ready until the
        // prepared listener fires.
        playing = false;
		getVideoView().setSurfaceUpdateListener(null);
		getVideoView().setVideoURI(uri);
		// Prepares without starting. A later start then sees playing as true and calls
		// startPlayback.
		prepareVideo(false);
	}

	private void prepareVideo(final boolean inStart) {
		// Clears any listener from an earlier call, so only the latest inStart value applies.
		getVideoView().setOnPreparedListener(null);
		// The listener removes itself, so onPrepared fires once per prepare. Playback starts only
		// if start asked for it and no pause or stop came in between.
		getVideoView().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				getVideoView().setOnPreparedListener(null);
				playing = true;
				if (readyCallback != null) {
					readyCallback.onPrepared();
				}
				if (inStart && active) {
					startPlayback();
				}
			}
		});
	}

	public TextureVideoView getVideoView() {
		// Returns null when there is no context. The view is built only once, and its listeners
		// are wired only then.
		if (context == null) {
			return null;
		}
		if (videoView == null) {
			videoView = new TextureVideoView(context);
			videoView.setOnInfoListener(this);
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (completionCallback != null) {
                        completionCallback.onCompleted();
                    }
                }
            });
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (readyCallback != null) {
						readyCallback.onError(new Exception("video view player error"), null);
					}
					// Returning false leaves the error marked as not handled.
					return false;
				}
			});
			videoView.setTextureVideoViewListener(new TextureVideoView.SurfaceListener() {
				@Override
				public void onSurfaceAvailable() {

				}

				@Override
				public void onSurfaceDestroyed() {
					if (readyCallback != null) {
						readyCallback.onSurfaceDestroyed();
					}
				}
			});
		}

		return videoView;
	}

	@Override
	public boolean isReady() {
		return videoView != null;
	}

	@Override
	public View createView(ViewGroup parent, float aspectRatio, int scaleMode) {
		if (context == null) {
			return null;
		}

        // One layout and video view serve every call; later calls only move them to the new
        // parent.
        if (aspectRatioLayout == null) {
            TextureVideoView textureView = getVideoView();
            aspectRatioLayout = new AspectRatioFrameLayout(context);
            if (aspectRatioLayout == null) {
                return null;
            }

            aspectRatioLayout.setTag("playerReusableView");
            aspectRatioLayout.setAspectRatio(aspectRatio);
            aspectRatioLayout.setResizeMode(scaleMode);
            aspectRatioLayout.addView(textureView);
        }

        // The current parent must be a FrameLayout for this cast. A move to a new parent keeps the
        // old layout params, while a first attach fills the parent and centers.
        FrameLayout oldParent = (FrameLayout) aspectRatioLayout.getParent();
        if (oldParent == null || !parent.equals(oldParent)) {
			FrameLayout.LayoutParams layoutParams;
            if (oldParent != null) {
                oldParent.removeView(aspectRatioLayout);
                layoutParams = (FrameLayout.LayoutParams) aspectRatioLayout.getLayoutParams();
            } else {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            }

            // Index 0 places the video beneath the parent's other children.
            parent.addView(aspectRatioLayout, 0, layoutParams);
        }
		return aspectRatioLayout;
	}

	@Override
	public View createFullscreenView(ViewGroup parent, float aspectRatio, int scaleMode) {
		// Returns the bare video view, without the aspect ratio layout.
		return getVideoView();
	}

	private boolean isApi17() {
		return AndroidVersions.isSdkAtLeast(17);
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int state, int extra) {
		if (isApi17()) {
			// Info events are used only from API 17. On rendering start, buffering updates stop
			// being forwarded and progress updates begin.
			if (state == 3) {
				mediaPlayer.setOnBufferingUpdateListener(null);

				notifyStarted();
				onResume();
			} else if (state == 701) {
				mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
						if (readyCallback != null) {
							readyCallback.onBufferUpdate(i);
						}
					}
				});

			} else if (state == 702) {
				mediaPlayer.setOnBufferingUpdateListener(null);
			}
		}
		return false;
	}

	@Override
	public void setScaleMode(int scaleMode) {
	    super.setScaleMode(scaleMode);

        if (aspectRatioLayout != null) {
            aspectRatioLayout.setResizeMode(scaleMode);
        }
	}

	@Override
	public boolean isPlaying() {
		return getVideoView() != null && getVideoView().isPlaying();
	}

	@Override
	public boolean isLoaded() {
		return videoView.isPlaying();
	}

	@Override
	public void setRepeatMode(int i) {
		// Treats i as a percentage of the duration. For example, i = 50 on a 120000 ms video gives
		// 60000. The clamp keeps the result within 0 to duration, so i = 150 gives 120000.
		long duration = getVideoView().getDuration();

		long progress = (long) ((i / 100f) * duration);

		progress = Math.min(Math.max(0, progress), duration);

		seekTo(progress);
	}

	private Handler handler = new Handler();
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			onResume();
		}
	};

	@Override
	public void onResume() {
		// With no listener and nothing playing, there is nothing to report or schedule.
		if (getVideoView() != null && progressListener == null && !getVideoView().isPlaying()) {
			return;
		}

		TextureVideoView view = getVideoView();

		long videoDuration = view.getDuration();
		long videoCurrentTime = view.getCurrentPosition();

		if (progressListener != null) {
			progressListener.onProgress(videoCurrentTime, videoDuration, 0, 0, 0, 0);
		}

		// Removes the queued tick first, so repeated calls from pause, seek or info events leave
		// at most one pending.
		handler.removeCallbacksAndMessages(null);

		if (isPlaying2()) {
			// Align the next update to the next full second of playback
			long delay = 1000;
			if (isLoaded()) {
				// At 12850 ms the offset is 850 and the delay 150; that is under 200, so it
				// becomes 1150. At 3100 ms the delay is 900. If the video is not playing, the
				// delay stays 1000.
				long intervalOffset = videoCurrentTime % 1000;
				delay = 1000 - intervalOffset;

				if (delay < 200) {
					delay += 1000;

				}
			}

			handler.postDelayed(progressRunnable, delay);
		}
	}

	@Override
	public long getPosition() {
		return getVideoView().getCurrentPosition();
	}

	@Override
	public View getView() {
		// Returns null until getVideoView has built the view.
		return videoView;
	}
}
