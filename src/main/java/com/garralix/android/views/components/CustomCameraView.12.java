package com.garralix.android.views.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import com.garralix.android.exception.ShouldNeverHappenException;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.Tooltip;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.views.ClickTouchListener;
import com.garralix.android.views.listeners.BitmapListener;
import com.garralix.android.views.listeners.CameraStateListener;
import com.garralix.android.views.listeners.PictureListener;
import com.garralix.android.views.listeners.VideoFinishListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera preview view that captures stills from a TextureView or JPEG data and finishes recorded
 * video on background tasks.
 */
public class CustomCameraView extends FrameLayout implements TextureView.SurfaceTextureListener, VideoEncoderFromBuffer.BufferProvider, CameraStateListener, BitmapListener, PictureListener {
    private View cameraOverlayView;
    private View cameraView;
    View overlayView2;

    Integer maxExposure;
    Integer maxExposure2;

    int displayWidth;
    int frameCount = 0;

    int defaultColor;

    boolean recording;
    boolean flipped = false;
    boolean jpegSupported;

    Tooltip cameraCallback2;
    RecordingListener listener;

    LinkedList<Long> timestamps = new LinkedList<>();

    /**
     * Shared by all instances. Two threads let a capture's bitmap task and save task run at the
     * same time instead of one after the other.
     */
    static final ExecutorService executor = Executors.newFixedThreadPool(2);

    public interface CaptureCallback {
        void onPictureReady(PictureCapture capture);

        void onPhotoSaved(File jpegFile, Uri photoUri, Bitmap bitmap, int width, int height, int previewOrientation);

        void onCaptureError(Exception exception);

        void onCaptureStart();
    }

    public interface RecordingListener {
        void onShow();
        void onHide();
    }

    public interface FileClickListener {
        void onClick(File videoFile, File scaledFile);
    }

    public interface CameraCallback {
        void onComplete();
        void onTaskSucceeded(VideoFinishTask task);

        void onTaskFailed(Throwable e);
    }

    public interface OrientationProvider {
        int getCurrentOrientation();
    }

    /**
     * Result holder. VideoFinishTask also stores a failure flag in mirrored and the frame skip in
     * rotation.
     */
    private static class CaptureParams {

        File file;
        Uri uri;
        Bitmap bitmap;
        int width;
        int height;
        int rotation;
        boolean mirrored;

    }

    /**
     * Dims the given view to 70% opacity while pressed and restores full opacity on release.
     */
    abstract class AlphaDimmingView extends ClickTouchListener {
        private View mView;

        public AlphaDimmingView(View view) {
            super();
            mView = view;
        }

        @Override
        public void onPress() {
            mView.setAlpha(0.7f);
        }

        @Override
        public void onRelease() {
            mView.setAlpha(1f);
        }
    }

    /**
     * Produces a scaled preview bitmap for a capture. The result is delivered to each listener
     * once, including listeners added after it finishes.
     */
    public static class PictureBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {
        long timestamp;
        private final boolean mirrored;
        private final int orientation;
        private final boolean flipped;
        final HashSet<BitmapListener> listeners = new HashSet<>();
        Bitmap result;
        boolean done;
        Context context;
        TextureView textureView;
        File outputFile;
        int previewWidth;
        int previewHeight;
        int sampleSize;
        int rotation;
        Stopwatch stopwatch;

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return processBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            deliverBitmap(bitmap);
        }

        public PictureBitmapTask(long timestamp, Context context, Stopwatch stopwatch, TextureView textureView, int sampleSize, int rotation, int previewWidth, int previewHeight, boolean flipped, int orientation, BitmapListener listener) {
            this(timestamp, context, stopwatch, textureView, sampleSize, rotation, previewWidth, previewHeight, flipped, orientation, false, listener);
        }

        public PictureBitmapTask(long timestamp, Context context, Stopwatch stopwatch, TextureView textureView, int sampleSize, int rotation, int previewWidth, int previewHeight, boolean flipped, int orientation, boolean mirrored, BitmapListener listener) {
            this.timestamp = timestamp;
            this.mirrored = mirrored;
            this.context = context;
            this.stopwatch = stopwatch;
            this.textureView = textureView;
            this.sampleSize = sampleSize;
            this.rotation = rotation;
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.flipped = flipped;
            this.orientation = orientation;

            if (listener != null) {
                addListener(listener);
            }
        }

        public void setOutputFile(File outputFile) {
            this.outputFile = outputFile;
        }

        /**
         * A listener added after delivery is called at once with the stored result, which may be
         * null.
         */
        public void addListener(BitmapListener listener) {
            if (done) {
                listener.onBitmapReady(result);
            } else {
                synchronized (listeners) {
                    listeners.add(listener);
                }
            }
        }

        public void removeListener(BitmapListener listener) {
            try {
                synchronized (listeners) {
                    listeners.remove(listener);
                }
            } catch (Throwable e) {
                ErrorLogger.report(e);
            }
        }

        /**
         * Runs from onPostExecute. result is set before done so that a late addListener never sees
         * done without a result. Listeners are cleared so each one is called only once.
         */
        protected void deliverBitmap(Bitmap bitmap) {
            result = bitmap;
            done = true;
            synchronized (listeners) {
                for (BitmapListener listener : listeners) {
                    listener.onBitmapReady(bitmap);
                }
                listeners.clear();
            }
        }

        /**
         * Three sources. With no output file on Lollipop or later, the bitmap is read from the
         * TextureView here. With an output file, it is decoded from disk. Otherwise the bitmap
         * passed as the first parameter is used.
         */
        protected Bitmap processBitmap(Bitmap... params) {
            Bitmap result = null;
            try {
                Bitmap originalBitmap;
                if (outputFile == null && AndroidVersions.lollipopOrLater) {
                    // If the texture is gone, null is delivered to listeners.
                    if (!textureView.isAvailable()) {
                        return null;
                    }

                    // Keeps the requested height in proportion to the width. For example,
                    // sampleSize 1080 and ratio 4/3 gives a 1080x1440 read.
                    final float ratio = (float) previewHeight / previewWidth;
                    if (flipped) {
                        originalBitmap = textureView.getBitmap();
                    } else {
                        originalBitmap = textureView.getBitmap(sampleSize, Math.round(sampleSize * ratio));
                    }
                } else if (outputFile != null) {
                    final long time = System.currentTimeMillis();

                    Bitmap decodedBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
                    // This path returns early, so the stopwatch marks below are not recorded.
                    // decodeFile returns null for an unreadable file.
                    result = BitmapUtils.cropToFill(decodedBitmap, rotation, sampleSize, 0, Bitmap.Config.RGB_565);
                    if (decodedBitmap != null) {
                        // The decoded bitmap is recycled right after cropping. Only the value
                        // returned by cropToFill is kept.
                        decodedBitmap.recycle();
                    }
                    return result;
                } else {
                    originalBitmap = params[0];
                }

                stopwatch.mark("GetBitmap");

                if (flipped) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    // Rotates by the device orientation. The last argument turns on filtering, and
                    // it is always true in this branch.
                    result = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, flipped);
                } else {
                    result = BitmapUtils.cropToFill(originalBitmap, rotation, sampleSize, 0, Bitmap.Config.RGB_565);
                }

                stopwatch.mark("Scale");

            } catch (Exception e) {
                // Errors are reported, not thrown, so listeners still get a bitmap, which may be
                // null.
                ErrorLogger.report(new ShouldNeverHappenException("Error on picture callback asynctask", e));
            }

            return result;
        }
    }

    /**
     * Camera picture callback. It starts a bitmap task and a save task, then notifies listeners
     * once with both tasks and any error.
     */
    public static class PictureCapture implements Camera.PictureCallback {

        boolean rotated;
        boolean mirrored;
        boolean flipped;
        boolean ready;
        int previewWidth;
        int previewHeight;
        long timestamp;
        private final int orientation;
        int rotation;
        Context context;
        Camera.Size pictureSize;
        Camera.Size previewSize;
        Stopwatch timer;
        TextureView textureView;
        final HashSet<PictureListener> listeners = new HashSet<>();

        Throwable error = null;

        PictureBitmapTask bitmapTask;
        PictureSaveTask saveTask;

        public PictureCapture(long timestamp, Context context, Camera.Size previewSize, Camera.Size pictureSize, TextureView textureView, int previewWidth, int previewHeight, boolean rotated, int rotation, boolean mirrored, int orientation, boolean flipped, PictureListener listener, Stopwatch stopwatch) {
            this.timer = stopwatch;
            this.timestamp = timestamp;
            this.context = context;
            this.previewSize = previewSize;
            this.pictureSize = pictureSize;
            this.textureView = textureView;
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.rotated = rotated;
            this.rotation = rotation;
            this.mirrored = mirrored;
            this.orientation = orientation;
            this.flipped = flipped;
            addListener(listener);
        }

        public void setResults(PictureSaveTask saveTask, PictureBitmapTask bitmapTask) {
            this.saveTask = saveTask;
            this.bitmapTask = bitmapTask;
        }

        /**
         * Once ready, a new listener is called at once with the stored tasks and error.
         */
        public void addListener(PictureListener listener) {
            if (ready) {
                listener.onPictureProcessed(saveTask, bitmapTask, error);
            } else {
                synchronized (listeners) {
                    listeners.add(listener);
                }
            }
        }

        public void removeListener(PictureListener listener) {
            try {
                synchronized (listeners) {
                    listeners.remove(listener);
                }
            } catch (Throwable e) {
                ErrorLogger.report(e);
            }
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                Stopwatch stopwatch = new Stopwatch();

                int viewHeight = previewHeight;
                int viewWidth = previewWidth;

                int previewW = previewSize.width;
                int previewH = previewSize.height;
                // View dimensions are crossed with preview dimensions because the preview size is
                // landscape while the view is measured as laid out. Taking the minimum fits both
                // axes. Example: preview 1280x720, view 1080 wide by 1920 high gives 1280/1920 =
                // 720/1080 ≈ 0.667.
                float previewRatio = Math.min((float)previewW / viewHeight, previewH / (float)viewWidth);

                // With the example above, the output is 1280x720.
                int outputWidth = Math.round(previewRatio * viewHeight);
                int outputHeight = Math.round(previewRatio * viewWidth);

                // rotated swaps the picture axes. With a 4000x3000 picture and ratio 0.667, the
                // bitmap is 2000x2667.
                int bitmapWidth = Math.round(previewRatio * (rotated ? pictureSize.height : pictureSize.width));
                int bitmapHeight = Math.round(previewRatio * (rotated ? pictureSize.width : pictureSize.height));

                stopwatch.mark("GetBitmap");

                // If the texture is unavailable, no tasks start, and listeners receive null tasks
                // and a null error.
                if (textureView.isAvailable()) {
                    Bitmap bitmap = null;
                    // Before Lollipop, the texture is read here and handed to the task. On later
                    // versions the task reads it itself.
                    if (!AndroidVersions.lollipopOrLater) {
                        if (mirrored) {
                            bitmap = textureView.getBitmap();
                        } else {
                            // keeps the aspect ratio of the captured picture
                            float textureAspectRatio = (float)bitmapHeight / bitmapWidth;
                            bitmap = textureView.getBitmap(viewHeight, Math.round(viewHeight * textureAspectRatio));
                        }
                    }

                    // Arguments bind by position. viewHeight becomes sampleSize, viewWidth becomes
                    // rotation, the bitmap size becomes the preview size, and mirrored becomes
                    // flipped.
                    bitmapTask = new PictureBitmapTask(
                        timestamp,
                        context,
                        stopwatch,
                        textureView,
                        viewHeight,
                        viewWidth,
                        bitmapWidth,
                        bitmapHeight,
                        mirrored,
                        orientation,
                        null
                    );

                    // Both tasks go to the shared two-thread pool so they run in parallel.
                    bitmapTask.executeOnExecutor(executor, bitmap);
                    saveTask = new PictureSaveTask(
                        timestamp,
                        context,
                        outputWidth,
                        outputHeight,
                        rotation,
                        flipped
                    );
                    // The JPEG bytes are passed as the single task parameter.
                    saveTask.executeOnExecutor(executor, new byte[][]{data});
                }

            } catch (Throwable t) {
                ErrorLogger.report(new ShouldNeverHappenException("Error on picture callback", t));
                // Stored so current and late listeners receive the failure.
                this.error = t;

            } finally {
                // listeners are notified whether the capture succeeded or not
                ready = true;

                synchronized (listeners) {
                    for (PictureListener listener : listeners) {
                        listener.onPictureProcessed(saveTask, bitmapTask, error);
                    }
                    listeners.clear();
                }
            }
        }
    }

    /**
     * Stops the frame accumulator and checks that the output file holds a video track before
     * delivering the result.
     */
    public static class VideoFinishTask extends AsyncTask<Void, Void, CaptureParams> {
        VideoEncoderFromBuffer encoder;
        FrameAccumulator session;

        File outputFile;
        boolean hasOutput;
        private final int frameSkip;
        boolean encodingFailed;
        private final int width;
        private final int height;
        Stopwatch stopwatch;
        private CaptureParams result;

        HashSet<VideoFinishListener> listeners = new HashSet<>();
        private final Context context;
        public boolean finished = false;

        @Override
        protected CaptureParams doInBackground(Void... values) {
            return encodeVideo(values);
        }

        @Override
        protected void onPostExecute(CaptureParams result) {
            deliverResult(result);
        }

        public VideoFinishTask(Context context, VideoEncoderFromBuffer encoder, FrameAccumulator session, File outputFile, int width, int height, boolean max, VideoFinishListener listener) {
            super();
            this.context = context;
            this.encoder = encoder;
            this.session = session;
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            // Frame skip is 4 when max is set and 2 otherwise. It is returned in the rotation
            // field.
            this.frameSkip = max ? 4 : 2;
            if (listener != null) {
                addListener(listener);
            }
        }

        public void addListener(VideoFinishListener listener) {
            if (finished) {
                // Late listeners receive the stored result immediately.
                listener.onFinishVideoProcessing(result.file, result.uri, result.bitmap, result.width, result.height, result.rotation, result.mirrored);
            } else {
                synchronized (listeners) {
                    listeners.add(listener);
                }
            }
        }

        protected void deliverResult(final CaptureParams result) {
            super.onPostExecute(result);

            this.result = result;
            finished = true;
            synchronized (listeners) {
                for (VideoFinishListener listener : listeners) {
                    // Null entries are skipped here, since the public addListener does not filter
                    // them.
                    if (listener != null) {
                        listener.onFinishVideoProcessing(result.file, result.uri, result.bitmap, result.width, result.height, result.rotation, result.mirrored);
                    }
                }
                listeners.clear();
            }
        }

        protected CaptureParams encodeVideo(Void... values) {
            stopwatch = new Stopwatch();

            CaptureParams result = new CaptureParams();
            try {
                if (session != null) {
                    // Read before stop so that the logged count reflects frames pending at stop
                    // time.
                    int size = session.getPendingCount();
                    session.stop();

                    stopwatch.mark("flushAccumulator");

                    session.release();
                    stopwatch.mark("closeAccumulator-" + size);
                }

                // Marked even when there is no session.
                stopwatch.mark("closeVideoEncoderFromBuffer");

                encodingFailed = false;
            } catch (Throwable t)  {
                ErrorLogger.report(t);
                encodingFailed = true;
            }

            if (!encodingFailed) {
                // Output counts only if the file exists, is non-empty, and its metadata reports a
                // video track.
                if (outputFile != null && outputFile.exists() && outputFile.length() > 0) {
                    boolean hasVideo = false;
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(context, Uri.fromFile(outputFile));
                        hasVideo = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
                        retriever.release();
                    } catch (IllegalArgumentException e) {
                        ErrorLogger.report(e);
                    } catch (SecurityException e) {
                        ErrorLogger.report(e);
                    } catch (Exception e) {
                        ErrorLogger.report(e);
                    } finally {
                        // Runs on every path, so any retriever failure leaves hasOutput false.
                        hasOutput = hasVideo;
                    }

                } else {
                    hasOutput = false;
                    boolean isNull = outputFile == null;
                    boolean exists = outputFile != null && outputFile.exists();
                    long length = outputFile != null ? outputFile.length() : 0;
                    // Reported for diagnostics only. Processing continues and the result marks the
                    // failure.
                    ErrorLogger.report(new FileNotFoundException("isNull[" + isNull + "] exists[" + exists + "] length[" + length + "]"));
                }
            } else {
                hasOutput = false;
            }

            // mirrored carries the failure flag. It is true when encoding threw or no usable video
            // was found.
            result.mirrored = encodingFailed || !hasOutput;
            result.file = this.outputFile;
            result.uri = Uri.fromFile(result.file);
            result.width = width;
            result.height = height;
            result.rotation = frameSkip;

            return result;
        }
    }

}
