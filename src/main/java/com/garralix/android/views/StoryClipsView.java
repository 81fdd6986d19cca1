/*
 * Draws a row of segmented progress bars, one per story clip, to the right of a play/pause icon,
 * and turns taps and long presses on the row into listener calls. Callers set the clip count and
 * then feed (clip, progress) pairs through updateProgress. dispatchDraw lays out the segments from
 * the current width and paints each one as empty, partly filled or full. Segment bounds are stored
 * in clips and reused by the tap handler to map a touch x to a clip index, so a tap resolves only
 * after a draw has run.
 */
package com.garralix.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.ErrorLogger;

public class StoryClipsView extends FrameLayout {

  int clipColor;
  int progressColor;
  int clipHeight;
  int clipSpacing;
  int clipPaddingStart;
  int clipPaddingEnd;
  int iconAreaWidth;

  /**
   * Segment bounds keyed by clip index, created lazily by dispatchDraw; entries left over after
   * clipsCount shrinks stay in the array but are neither drawn nor hit-tested.
   */
  SparseArray<ClipSegment> clips;

  Drawable playDrawable;
  Drawable pauseDrawable;

  Paint clipPaint;
  Paint activeClipPaint;
  int clipsCount = 0;
  /**
   * currentClip and currentProgress (0..1) drive the fill: clips before currentClip draw full,
   * currentClip draws partly filled, and later clips draw empty.
   */
  int currentClip = 0;
  float currentProgress = 0;
  /**
   * When true, dispatchDraw keeps the stored segment bounds; setPlaying, setClipsCount and
   * onMeasure set it false so the next draw recomputes them, and each draw with valid progress
   * sets it true again.
   */
  boolean clipsDirty = false;

  ImageView playIcon;
  ImageView pauseIcon;
  FrameLayout container;
  TouchGestureHandler touchHandler;
  public boolean playing;
  StoryClipsListener listener;
  boolean longPressed = false;

  public StoryClipsView(Context context) {
    super(context);
    initViews();
  }

  private void initViews() {
    setClickable(true);
    setFocusable(true);
    setFocusableInTouchMode(true);

    // TouchGestureHandler fires onLongPress 300 ms after a press that is still held and
    // onLongPressEnd on release; a release before that reports onTap instead.
    touchHandler = new TouchGestureHandler(new TouchGestureHandler.TouchGestureListener() {
      @Override
      public void onTap(MotionEvent event) {
        // Find clip that was touched and notify listener
        try {
          // Linear scan on x only: the first segment whose [left, right] holds the touch wins, so
          // a tap in the spacing between segments or on the icon area reports nothing.
          if (clipsCount > 0 && clips != null) {
            for (int i = 0; i < clipsCount; i++) {
              ClipSegment clipSegment = clips.get(i);
              if (clipSegment != null) {
                float x = event.getX();
                if (x >= clipSegment.left && x <= clipSegment.right) {
                  if (listener != null) {
                    // The progress argument is always passed as 0.
                    listener.onClipTouched(i, 0, event);
                  }

                  break;
                }
              }
            }
          }
        } catch (Exception e) {
          // Exceptions from the listener are logged, not rethrown, so touch handling carries on
          // after a failing callback.
          ErrorLogger.log(e);
        }
      }

      @Override
      public void onLongPress(MotionEvent event) {
        longPressed = true;
        if (listener != null) {
          // getSelf is needed because this inside the anonymous listener refers to the listener,
          // not to the view.
          listener.onLongPressStart(getSelf(), event);
        }
      }

      @Override
      public void onLongPressEnd(MotionEvent event) {
        longPressed = false;
        if (listener != null) {
          listener.onLongPressEnd(getSelf(), event);
        }
      }
    });

    // Colours, drawables and sizes are read once here; clipHeight is a fixed 4 dp.
    clipColor = ResourceUtils.getColor(R.color.white);
    progressColor = ResourceUtils.getColor(R.color.black_black);
    playDrawable = ResourceUtils.getDrawable(R.drawable.ic_play_icon_rounded);
    pauseDrawable = ResourceUtils.getDrawable(R.drawable.ic_pause_icon_rounded);
    clipHeight = ScreenUtils.dpToPx(getContext(), 4);
    clipSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
    clipPaddingStart = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
    clipPaddingEnd = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
    int iconSize = ResourceUtils.getDimensionPixelSize(R.dimen.stories_play_icon_container_size);
    // iconAreaWidth reserves room for the icon plus its side paddings, and dispatchDraw starts the
    // first segment after it; for example 8 + 24 + 4 px gives 36 px.
    iconAreaWidth = clipPaddingStart + iconSize + clipPaddingEnd;
    container = new FrameLayout(getContext());
    container.setBackgroundResource(R.drawable.touch_feedback_borderless);
    playIcon = new ImageView(getContext());
    playIcon.setImageDrawable(playDrawable);
    container.addView(playIcon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
    pauseIcon = new ImageView(getContext());
    pauseIcon.setImageDrawable(pauseDrawable);
    // Only one of the two icons is visible at a time, and setPlaying swaps them; the view starts
    // out showing play.
    pauseIcon.setVisibility(View.GONE);
    container.addView(pauseIcon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
    container.setOnClickListener(v -> onIconClicked(v));
    container.setPadding(clipPaddingStart, 0, clipPaddingEnd, 0);
    addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
  }

  private void onIconClicked(View view) {
    if (listener != null) {
      // The listener always receives playIcon as the icon argument, whichever icon is currently
      // showing.
      listener.onPlayIconClicked(getSelf(), playIcon);
    }
  }

  public void setPlaying(boolean playing) {
    this.playing = playing;
    if (playing) {
      pauseIcon.setVisibility(View.VISIBLE);
      playIcon.setVisibility(View.GONE);
    } else {
      pauseIcon.setVisibility(View.GONE);
      playIcon.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    // Clearing clipsDirty makes the next draw recompute segment bounds; no redraw is requested
    // here.
    clipsDirty = false;
  }

  /**
   * Set progress on a particular clip
   *
   * @param clip     Index of clip to update
   * @param progress Progress within clip from 0 to 1
   */
  public void setCurrentProgress(int clip, float progress) {
    // A negative clip, or progress outside 0..1 or NaN, is ignored and the old state is kept; an
    // index at or past clipsCount is stored as given, and every segment then draws full. No redraw
    // happens here; updateProgress adds invalidate.
    if (clip < 0 || !isValidProgress(progress)) {
      return;
    }
    currentClip = clip;
    currentProgress = progress;
  }

  public void updateProgress(int clip, float progress) {
    setCurrentProgress(clip, progress);
    invalidate();
  }

  public void setClipsCount(int clipsCount) {
    this.clipsCount = clipsCount;
    if (clips == null) {
      // The array is created only once; a later count just changes how many entries are read.
      clips = new SparseArray<>(clipsCount);
    }
    clipsDirty = false;
  }

  public static int getDefaultHeight() {
    // The icon container size plus a half inset above and below it.
    return 2 * ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half) +
        ResourceUtils.getDimensionPixelSize(R.dimen.stories_play_icon_container_size);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Mark dirty since if we're being measured we might have a width or height change
    clipsDirty = false;
  }

  public boolean isValidProgress(double progress) {
    return (progress >= 0 && progress <= 1 && !Double.isNaN(progress));
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);

    boolean validProgress = isValidProgress(currentProgress);
    // Nothing is drawn until there is a positive clip count and a valid progress.
    if (clipsCount <= 0 || !validProgress) {
      return;
    }

    // The paints are built lazily on the first real draw with the colours read at init; changing
    // clipColor or progressColor after that has no effect.
    if (clipPaint == null) {
      clipPaint = new Paint(Paint.DITHER_FLAG);
      clipPaint.setColor(clipColor);
    }
    if (activeClipPaint == null) {
      activeClipPaint = new Paint(Paint.DITHER_FLAG);
      activeClipPaint.setColor(progressColor);
    }
    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();
    // Centers the bar vertically. Worked width: view width 1000, no padding, iconAreaWidth 100,
    // clipSpacing 10 and 3 clips give (1000 − 100 − 10·2) / 3 = 293, so the segments span 100–393,
    // 403–696 and 706–999; the pixel left over from the integer division stays at the right edge.
    int paddingVertical = getHeight() / 2 - clipHeight / 2;
    // subtract from width to get actual progress bar width, subtract from clipsCount because we
    // have a spacer after every clip except the last one
    int clipWidth = (getWidth() - paddingLeft - iconAreaWidth - paddingRight -
        clipSpacing * (clipsCount - (validProgress ? 1 : 0))) / clipsCount;
    // after icon, note clipsCount - 1 because we only put spacing after each clip except last one
    int x = paddingLeft + iconAreaWidth;
    float progressWidth = 0F;

    // Past the early return validProgress is true, so the loop steps by one.
    for (int index = 0; index < clipsCount; index += (validProgress ? 1 : 0)) {
      ClipSegment clipSegment = clips.get(index);
      // Bounds are recomputed when clipsDirty is false or the segment is new; otherwise the cached
      // bounds are drawn even if x has moved.
      if (!clipsDirty || clipSegment == null) {
        // Recreate clip
        if (clipSegment == null) {
          clipSegment = new ClipSegment();
          clips.put(index, clipSegment);
        }

        clipSegment.left = x;
        clipSegment.top = paddingVertical;
        clipSegment.right = x + clipWidth;
        clipSegment.bottom = paddingVertical + clipHeight;
      }
      // With currentClip 1 and progress 0.5: clip 0 gets 1 and draws only a full active bar, clip
      // 1 draws a full background and then a half active bar, and clip 2 draws only the
      // background.
      progressWidth = index < currentClip ? 1F : index == currentClip ? currentProgress : 0;
      // Draw only background clip if we haven't reach this one yet or if we've reached this one
      // exclusively
      if (progressWidth == 0 || progressWidth < 1.0F) {
        clipSegment.drawClip(canvas, clipPaint, 1F);
      }
      if (progressWidth > 0F && progressWidth <= 1F) {
        clipSegment.drawClip(canvas, activeClipPaint, progressWidth);
      }

      x += clipWidth + clipSpacing;
    }
    // Only mark dirty if we ACTUALLY have valid progress because this can be called with invalid
    // progress and that doesn't mean we painted anything
    clipsDirty = validProgress;
  }

  public void setListener(StoryClipsListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // handleTouch returns true for every event, so this view consumes every touch that reaches it.
    return touchHandler.handleTouch(event);
  }

  public StoryClipsView getSelf() {
    return this;
  }

  /**
   * Callbacks for clip taps, long-press start and end, and icon clicks; each one receives the
   * event or view that triggered it.
   */
  public interface StoryClipsListener {

    void onClipTouched(int clipIndex, float progress, MotionEvent event);

    void onLongPressStart(StoryClipsView clipsView, MotionEvent event);

    void onPlayIconClicked(StoryClipsView clipsView, View icon);

    void onLongPressEnd(StoryClipsView clipsView, MotionEvent event);
  }

  static class ClipSegment {
    int left;
    int top;
    int right;
    int bottom;

    /**
     * Fills from left to left + round(width × progress), with rounded ends whose radius is half
     * the height; left 100, right 393 and progress 0.5 give a right edge of 100 + round(146.5) =
     * 247.
     */
    public void drawClip(Canvas canvas, Paint paint, float progress) {
      int clipWidth = right - left;
      int clipHeight = bottom - top;
      // Draw progress rect from left to [width * progress] which will accommodate for
      // variable progress
      int actualWidth = left + Math.round(clipWidth * progress);
      int radius = clipHeight / 2;
      // The float-coordinate drawRoundRect overload exists from Lollipop on, so older versions
      // draw square-cornered rectangles.
      if (AndroidVersions.lollipopOrLater) {
        canvas.drawRoundRect(left, top, actualWidth, bottom, radius, radius, paint);
      } else {
        canvas.drawRect(left, top, actualWidth, bottom, paint);
      }
    }
  }
}
