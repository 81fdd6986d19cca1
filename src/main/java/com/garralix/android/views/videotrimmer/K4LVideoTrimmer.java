/*
 * Builds its own layout in code: the video, a time label, the frame strip (RangeView) and cancel
 * and OK buttons, with a progress spinner laid over them. startMs and endMs are shared by
 * playback, the strip and the cut. Drags on the strip change them, onRangeChanged seeks the video
 * to the moved edge, and loopCheck and the completion listener keep playback looping inside them.
 * The host sets the options and the URI, then calls onShown and onHide; playback starts once the
 * video is both prepared and shown. Thumbnail loading and the cut run on new threads and hand
 * their results back through mainHandler, and the trimming flag blocks the buttons and drags
 * meanwhile.
 */
package com.garralix.android.views.videotrimmer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garralix.android.util.ErrorLogger;
import com.garralix.android.views.videotrimmer.listeners.TrimVideoListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user cut a part of at most the maximum duration out of a video. The video plays in a
 * loop over the chosen range; below it a strip of frames carries a window whose two edges set
 * start and end. Save copies the chosen range, without re-encoding, into a new mp4 file in the
 * destination folder and reports the file; cancel reports that nothing was cut.
 */
public class K4LVideoTrimmer extends FrameLayout {
    /**
     * Shortest selection a drag can leave, in milliseconds.
     */
    private static final int MIN_RANGE_MS = 500;
    /**
     * Frames are taken at i / 8 of the duration, so the first is at 0 and the last at seven
     * eighths.
     */
    private static final int THUMB_COUNT = 8;

    /**
     * Background threads post their results here and loopCheck runs on it, so the range fields and
     * the views are only changed on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private VideoView videoView;
    private RangeView rangeView;
    private TextView rangeLabel;
    private ProgressBar progressBar;
    private View saveButton;

    private TrimVideoListener listener;
    private Uri videoUri;
    private String destinationPath;
    /**
     * There is no limit until setMaxDuration is called.
     */
    private int maxDurationMs = Integer.MAX_VALUE;
    /**
     * This stays 0 until the player is prepared. Saving, dragging and the selection overlay all
     * wait for a positive value.
     */
    private int durationMs;
    private int startMs;
    private int endMs;
    private boolean shown;
    private boolean trimming;

    /**
     * Polls every 100 ms, so playback may run up to about that far past endMs before jumping back.
     * It keeps reposting itself until onHide or startPlayback removes it.
     */
    private final Runnable loopCheck = new Runnable() {
        @Override
        public void run() {
            // Playback stays inside the chosen range.
            if (videoView.isPlaying() && videoView.getCurrentPosition() >= endMs) {
                videoView.seekTo(startMs);
            }
            mainHandler.postDelayed(this, 100);
        }
    };

    public K4LVideoTrimmer(Context context) {
        this(context, null);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        // A clickable root consumes any touch that no child takes, so those touches do not reach
        // views behind the trimmer.
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout videoFrame = new FrameLayout(context);
        videoView = new VideoView(context);
        videoFrame.addView(videoView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Height 0 with weight 1 gives the video all the height left over by the label, strip and
        // buttons.
        column.addView(videoFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        rangeLabel = new TextView(context);
        rangeLabel.setTextColor(Color.WHITE);
        rangeLabel.setGravity(Gravity.CENTER);
        int padding = (int) (8 * density);
        rangeLabel.setPadding(padding, padding, padding, padding);
        column.addView(rangeLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rangeView = new RangeView(context);
        LinearLayout.LayoutParams rangeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * density));
        rangeParams.setMargins(padding * 2, 0, padding * 2, 0);
        column.addView(rangeView, rangeParams);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancelButton = createButton(context, android.R.string.cancel, padding);
        TextView okButton = createButton(context, android.R.string.ok, padding);
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        column.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // This reference is kept so the button can be disabled while a cut runs.
        saveButton = okButton;

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        // Added to the root frame after the column, so the spinner is drawn over it.
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
        videoView.setOnPreparedListener(mp -> onVideoPrepared(mp.getDuration()));
        // This is needed when the range ends at the end of the video. Playback may complete before
        // loopCheck sees the position reach endMs, and this restarts it at startMs.
        videoView.setOnCompletionListener(mp -> {
            if (shown && !trimming) {
                startPlayback();
            }
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            if (listener != null) {
                listener.onError("Cannot play video (" + what + ", " + extra + ")");
            }
            // Returning true marks the error as handled, so VideoView shows no dialog of its own.
            return true;
        });
    }

    private static TextView createButton(Context context, int textRes, int padding) {
        TextView button = new TextView(context);
        button.setText(textRes);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setPadding(padding, padding * 2, padding, padding * 2);
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    /**
     * Longest part that can be cut, in seconds.
     */
    public void setMaxDuration(int seconds) {
        // The limit takes effect when the video is prepared and during later drags; a range
        // already chosen is not shortened.
        this.maxDurationMs = seconds * 1000;
    }

    public void setOnTrimVideoListener(TrimVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Folder the cut file is written to; it is created when missing.
     */
    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public void setVideoURI(Uri uri) {
        this.videoUri = uri;
        videoView.setVideoURI(uri);
        // Player preparation and the thumbnail thread start together; onVideoPrepared arrives
        // later through the prepared listener.
        loadThumbnails(uri);
    }

    /**
     * Called once the trimmer is fully visible: playback of the range starts.
     */
    public void onShown() {
        shown = true;
        // Before preparation, starting is left to onVideoPrepared, which checks shown.
        if (durationMs > 0) {
            startPlayback();
        }
    }

    /**
     * Called when the trimmer goes away: playback stops.
     */
    public void onHide() {
        shown = false;
        mainHandler.removeCallbacks(loopCheck);
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        // stopPlayback releases the player, in addition to the pause above.
        videoView.stopPlayback();
    }

    private void onVideoPrepared(int duration) {
        durationMs = duration;
        startMs = 0;
        // Every prepared video starts with a selection from 0. A 90 s video with a 30 s maximum
        // gives 0 to 30 000 ms.
        endMs = Math.min(duration, maxDurationMs);
        rangeView.invalidate();
        updateLabel();
        if (shown) {
            startPlayback();
        }
    }

    private void startPlayback() {
        videoView.seekTo(startMs);
        videoView.start();
        // Removing before posting keeps a single loopCheck chain when playback restarts.
        mainHandler.removeCallbacks(loopCheck);
        mainHandler.post(loopCheck);
    }

    private void onRangeChanged(boolean startMoved) {
        // For an end move the seek goes to endMs - 1, one millisecond inside the range, and the
        // max with startMs keeps it from passing the start.
        updateLabel();
        // The frame at the edge that moves is shown.
        videoView.seekTo(startMoved ? startMs : Math.max(startMs, endMs - 1));
    }

    private void updateLabel() {
        rangeLabel.setText(formatTime(startMs) + " - " + formatTime(endMs));
    }

    private static String formatTime(int ms) {
        int totalSeconds = ms / 1000;
        // Formats minutes, seconds and tenths: 75 430 ms becomes 1:15.4.
        return String.format(Locale.US, "%d:%02d.%d", totalSeconds / 60, totalSeconds % 60, (ms % 1000) / 100);
    }

    private void onCancelClicked() {
        // Cancelling is ignored while a cut is running.
        if (trimming) {
            return;
        }
        onHide();
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void onSaveClicked() {
        if (trimming || videoUri == null || durationMs <= 0) {
            return;
        }
        // The flag is set before the thread starts, so a second tap, cancel and strip drags are
        // all ignored until finishTrim.
        trimming = true;
        saveButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        onHide();
        if (listener != null) {
            listener.onTrimStarted();
        }
        final Uri source = videoUri;
        // The range and URI are copied, so changes made after this point do not reach the running
        // cut. The long multiplication keeps large times from overflowing: 3 600 000 ms is 3.6
        // billion µs, beyond the int range.
        final long startUs = startMs * 1000L;
        final long endUs = endMs * 1000L;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a destination, the cut goes to the app cache folder.
                    File folder = destinationPath != null ? new File(destinationPath) : getContext().getCacheDir();
                    folder.mkdirs();
                    // A timestamp in the name gives each cut its own file.
                    final File output = new File(folder, "trimmed_" + System.currentTimeMillis() + ".mp4");
                    final int[] size = trim(getContext(), source, output, startUs, endUs);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // finishTrim runs first, so the listener sees the trimmer ready again.
                            finishTrim();
                            if (listener != null) {
                                listener.onTrimResult(Uri.fromFile(output), output, size[0], size[1]);
                            }
                        }
                    });
                } catch (final Exception e) {
                    ErrorLogger.log(e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finishTrim();
                            if (listener != null) {
                                // The exception's message is reported, and it can be null.
                                listener.onError(e.getMessage());
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void finishTrim() {
        trimming = false;
        saveButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Copies the samples of the audio and video tracks between startUs and endUs into output.
     * The cut begins at the key frame at or before startUs. Returns the width and height of the
     * video as it is shown, that is with its rotation applied.
     */
    private static int[] trim(Context context, Uri source, File output, long startUs, long endUs) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int width;
        int height;
        int rotation;
        try {
            retriever.setDataSource(context, source);
            // Width, height and rotation come from the file's metadata; missing values read as 0.
            width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } finally {
            retriever.release();
        }

        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(context, source, null);
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] muxerTracks = new int[trackCount];
            int bufferSize = 1024 * 1024;
            // Only audio and video tracks are selected and added to the muxer. Other tracks keep
            // -1 and their samples are skipped.
            for (int i = 0; i < trackCount; i++) {
                muxerTracks[i] = -1;
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    muxerTracks[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        // The read buffer must hold the largest sample. It starts at 1 MiB and
                        // grows to the largest size any track declares.
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            // MediaMuxer accepts the orientation hint and new tracks only before start.
            muxer.setOrientationHint(rotation);
            muxer.start();

            // Seeking to the key frame at or before the start lets the output video begin with a
            // frame that decodes on its own.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long firstSampleUs = -1;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int track = extractor.getSampleTrackIndex();
                if (track < 0) {
                    break;
                }
                long sampleTime = extractor.getSampleTime();
                // The copy stops at the first sample after the end, on whichever track it falls.
                if (sampleTime > endUs) {
                    break;
                }
                // Output timestamps are shifted so the first sample read sits at 0. With the key
                // frame at 4 000 000 µs and a start of 5 000 000 µs, the cut begins at 4 000 000
                // µs and that frame is written at time 0.
                if (firstSampleUs < 0) {
                    firstSampleUs = sampleTime;
                }
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                // A negative size means there are no more samples.
                if (info.size < 0) {
                    break;
                }
                // Samples timed before the first one would get negative times, so they are
                // dropped.
                if (sampleTime >= firstSampleUs && muxerTracks[track] >= 0) {
                    info.presentationTimeUs = sampleTime - firstSampleUs;
                    // Key-frame marks are carried over, so players can seek in the output.
                    info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(muxerTracks[track], buffer, info);
                }
                extractor.advance();
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }

        // A video stored at 1920 x 1080 with rotation 90 is reported as 1080 x 1920.
        if (rotation == 90 || rotation == 270) {
            return new int[]{height, width};
        }
        return new int[]{width, height};
    }

    private static int parseInt(String value) {
        try {
            // Missing or non-numeric metadata reads as 0.
            return value != null ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void loadThumbnails(final Uri uri) {
        final Context context = getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);
                    // The metadata duration is in ms while getFrameAtTime takes µs. With a
                    // duration of 0, every frame is requested at time 0.
                    long durationUs = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                    final List<Bitmap> frames = new ArrayList<>();
                    for (int i = 0; i < THUMB_COUNT; i++) {
                        // OPTION_CLOSEST_SYNC takes the nearest key frame, which avoids decoding
                        // up to the exact time.
                        Bitmap frame = retriever.getFrameAtTime(durationUs * i / THUMB_COUNT, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame != null) {
                            int thumbHeight = 128;
                            // Each frame is scaled to 128 px high, keeping its aspect ratio with
                            // integer division; 1920 x 1080 gives 227 x 128.
                            int thumbWidth = Math.max(1, frame.getWidth() * thumbHeight / Math.max(1, frame.getHeight()));
                            frames.add(Bitmap.createScaledBitmap(frame, thumbWidth, thumbHeight, true));
                            // The full-size frame is freed once its scaled copy exists.
                            frame.recycle();
                        }
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The list is handed over on the main thread, which is where onDraw
                            // reads it.
                            rangeView.setFrames(frames);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        // nothing left to free
                    }
                }
            }
        }).start();
    }

    /**
     * The strip of frames with the selection window. Dragging near an edge of the window moves
     * that edge; dragging inside it moves the whole window.
     */
    private class RangeView extends View {
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float handleWidth;
        /**
         * How far from an edge, in pixels, a touch still grabs it (24 dp).
         */
        private final float touchSlop;
        private final RectF window = new RectF();
        private final Rect source = new Rect();
        private final RectF target = new RectF();
        private List<Bitmap> frames = new ArrayList<>();

        private static final int DRAG_NONE = 0;
        private static final int DRAG_START = 1;
        private static final int DRAG_END = 2;
        private static final int DRAG_WINDOW = 3;
        private int dragMode = DRAG_NONE;
        private float lastX;

        RangeView(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            handleWidth = 4 * density;
            touchSlop = 24 * density;
            dimPaint.setColor(Color.argb(160, 0, 0, 0));
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(handleWidth);
        }

        void setFrames(List<Bitmap> frames) {
            this.frames = frames;
            invalidate();
        }

        /**
         * Time and strip position map linearly: with a width of 800 and a duration of 60 000 ms,
         * 15 000 ms sits at 200 px, and 200 px maps back to 15 000 ms.
         */
        private float timeToX(int ms) {
            return durationMs > 0 ? getWidth() * (ms / (float) durationMs) : 0;
        }

        private int xToTime(float x) {
            return getWidth() > 0 ? Math.round(durationMs * (x / getWidth())) : 0;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (!frames.isEmpty()) {
                float slot = width / (float) frames.size();
                for (int i = 0; i < frames.size(); i++) {
                    Bitmap frame = frames.get(i);
                    // Each frame is cropped to fill its slot.
                    float scale = Math.max(slot / frame.getWidth(), height / (float) frame.getHeight());
                    // For example, with slot 100, height 112 and a 227 x 128 frame, the scale is
                    // max(0.44, 0.875) = 0.875, so a 114 x 128 part starting at left 56 fills the
                    // slot.
                    int srcWidth = Math.round(slot / scale);
                    int srcHeight = Math.round(height / scale);
                    int left = (frame.getWidth() - srcWidth) / 2;
                    int top = (frame.getHeight() - srcHeight) / 2;
                    source.set(left, top, left + srcWidth, top + srcHeight);
                    target.set(i * slot, 0, (i + 1) * slot, height);
                    canvas.drawBitmap(frame, source, target, null);
                }
            }
            // Frames can appear before the video is prepared, but the selection needs the
            // duration.
            if (durationMs <= 0) {
                return;
            }
            window.set(timeToX(startMs), 0, timeToX(endMs), height);
            canvas.drawRect(0, 0, window.left, height, dimPaint);
            canvas.drawRect(window.right, 0, width, height, dimPaint);
            // The stroke is centred on the rectangle, so insetting by half its width keeps it
            // inside the window.
            float inset = handleWidth / 2;
            canvas.drawRect(window.left + inset, inset, window.right - inset, height - inset, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false ignores touches before preparation and during a cut.
            if (durationMs <= 0 || trimming) {
                return false;
            }
            float x = event.getX();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    float startX = timeToX(startMs);
                    float endX = timeToX(endMs);
                    // When both edges are within reach, as in a narrow window, the nearer one
                    // wins, and ties go to the start.
                    if (Math.abs(x - startX) <= touchSlop && Math.abs(x - startX) <= Math.abs(x - endX)) {
                        dragMode = DRAG_START;
                    } else if (Math.abs(x - endX) <= touchSlop) {
                        dragMode = DRAG_END;
                    } else if (x > startX && x < endX) {
                        dragMode = DRAG_WINDOW;
                    } else {
                        dragMode = DRAG_NONE;
                        // Returning false for ACTION_DOWN means the rest of this gesture is not
                        // delivered here.
                        return false;
                    }
                    lastX = x;
                    // This keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Playback pauses for the whole drag, while onRangeChanged seeks to the moving
                    // edge.
                    videoView.pause();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    moveTo(x);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragMode = DRAG_NONE;
                    // Playback restarts from startMs only if the trimmer is still shown.
                    if (shown) {
                        startPlayback();
                    }
                    return true;
                default:
                    return true;
            }
        }

        private void moveTo(float x) {
            // Edge drags use this clamped time. Window drags use the unclamped times instead and
            // rely on the window clamp below.
            int time = Math.max(0, Math.min(durationMs, xToTime(x)));
            if (dragMode == DRAG_START) {
                // The window never gets longer than the maximum or shorter than the minimum.
                startMs = Math.max(Math.max(0, endMs - maxDurationMs), Math.min(time, endMs - MIN_RANGE_MS));
                // Example with endMs at 20 000, a 15 s maximum and the 500 ms minimum: dragging to
                // 2 000 gives 5 000, and dragging to 19 900 gives 19 500.
                onRangeChanged(true);
            } else if (dragMode == DRAG_END) {
                endMs = Math.min(Math.min(durationMs, startMs + maxDurationMs), Math.max(time, startMs + MIN_RANGE_MS));
                onRangeChanged(false);
            } else if (dragMode == DRAG_WINDOW) {
                int length = endMs - startMs;
                // The window moves by the time between this and the previous touch position and
                // keeps its length.
                int delta = xToTime(x) - xToTime(lastX);
                // This clamp keeps the window inside the video: length 10 000, duration 60 000,
                // start 48 000 and a delta of +5 000 give 50 000.
                int newStart = Math.max(0, Math.min(durationMs - length, startMs + delta));
                startMs = newStart;
                endMs = newStart + length;
                onRangeChanged(true);
            }
            // lastX is updated in every mode, so the next window step is measured from here.
            lastX = x;
            invalidate();
        }
    }
}
