package com.garralix.android.views.components;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.Logger;
import com.garralix.android.util.MediaFileUtils;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ThreadUtils;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.views.ClickTouchListener;
import com.garralix.android.views.listeners.BitmapListener;
import com.garralix.android.views.listeners.CameraStateListener;
import com.garralix.android.views.listeners.PictureListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Camera preview view that also saves still pictures, saves filtered images and feeds preview
 * frames to a video encoder. It takes the camera, buffer and picture callbacks itself, through the
 * interfaces it implements.
 */
public class CustomCameraView extends FrameLayout implements TextureView.SurfaceTextureListener,
        VideoEncoderFromBuffer.BufferProvider, CameraStateListener, BitmapListener, PictureListener {

    /**
     * Draws a 1 dp stroked circle at a chosen point. The radius is set from the value reported to
     * a(), not by startAnimation().
     */
    public static class PhotoViewCircle extends View implements com.facebook.c.i {
        private Paint paint;
        private int radius;
        private com.facebook.c.e spring;
        private boolean visible = false;
        private float centerX = 0.0F;
        private float centerY = 0.0F;
        private com.facebook.c.k springSystem = com.facebook.c.k.d();

        public PhotoViewCircle(Context context) {
            super(context);
            init();
        }

        private void init() {
            paint = new Paint();
            paint.setColor(ResourceUtils.getColor(R.color.camera_components_color));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ScreenUtils.dpToPx(getContext(), 1));
            paint.setAntiAlias(true);
            paint.setDither(true);
            visible = false;
            spring = springSystem.b();
            spring.a(this);
            spring.a(0.0).k();
        }

        public void startAnimation(boolean visible, float x, float y) {
            this.visible = visible;
            this.centerX = x;
            this.centerY = y;
            spring.a(0.0, true).b(100.0);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // While hidden, the radius keeps updating but nothing is drawn.
            if (visible) {
                canvas.drawCircle(centerX, centerY, radius, paint);
            }
        }

        @Override
        public void a(com.facebook.c.e source) {
            // The value is truncated to whole pixels. Each update forces a redraw.
            radius = (int) source.d();
            invalidate();
        }

        @Override
        public void b(com.facebook.c.e source) {

        }

        @Override
        public void c(com.facebook.c.e source) {

        }

        @Override
        public void d(com.facebook.c.e source) {

        }
    }


    /**
     * Static, so the two threads are shared by every instance of this view.
     */
    final static ExecutorService executor = Executors.newFixedThreadPool(2);
    public File outputFile;
    public Uri photoUri;
    boolean jpegSupported;
    int cameraFacing;
    float focusY;
    FrameAccumulator accumulator;
    CaptureCallback captureCallback;
    RecordingListener listener;
    private View auxiliaryView;
    private VideoRecordingCallback cameraCallback;
    private GPUImageView gpuImageView;
    private CustomImageView imageView;
    View cameraOverlayView;
    HashMap<String, MediaPlayer> mediaPlayers = new HashMap<>();
    int cameraId = -1;
    Handler handler = new Handler();

    public interface RecordingListener {
        void onShow();

        void onHide();
    }

    public interface CaptureCallback {
        void onCaptureStart();

        void onPictureReady(PictureCapture result);

        void onPhotoSaved(File file, Uri uri, Bitmap bitmap, int rotation, int cameraFacing, int state);

        void onCaptureError(Exception ex);
    }

    /**
     * Start times of accumulators. The head is the one allowed to drain output (see
     * drainWhenReady), and release() removes the head. So accumulators must release in the order
     * their start times were added.
     */
    LinkedList<Long> timestamps = new LinkedList<>();
    /**
     * Dims the wrapped view to 70% alpha while pressed and restores it on release.
     */
    abstract class AlphaDimmingView extends ClickTouchListener {

        private View mView;
        public AlphaDimmingView(View v) {
            mView = v;
        }

        @Override
        public void onPress() {
            mView.setAlpha(0.7f);
        }

        @Override
        public void onRelease() {
            mView.setAlpha(1.0f);
        }
    }

    /**
     * Renders the GPU view's bitmap to a file off the main thread, then swaps it into the image
     * view.
     */
    private class FilteredImageSaveTask extends AsyncTask<GPUImageView, Void, File> {
        private Context context;
        private File outputFile;

        public FilteredImageSaveTask(Context context, File outputFile) {
            this.context = context;
            this.outputFile = outputFile;
        }

        protected void showSavedImage(File file) {
            if (file != null) {
                // Only when no fixed target was given does the new file replace the view's
                // outputFile. The previous file is deleted so it is not left behind.
                if (outputFile == null) {
                    if (CustomCameraView.this.outputFile != null) {
                        CustomCameraView.this.outputFile.delete();
                    }
                    CustomCameraView.this.outputFile = file;
                    photoUri = Uri.fromFile(file);
                }
                gpuImageView.getGPUImage().b();
                gpuImageView.setImage(file);
                gpuImageView.a();
                imageView.loadFile(file)
                        .enableTransition()
                        .loadWithCallbackFull(new CustomImageView.LoadCallback() {
                            @Override
                            public void onLoaded() {
                                // The GPU view is hidden only once the image view has loaded, so
                                // the picture stays on screen throughout.
                                gpuImageView.setVisibility(GONE);
                                removeOverlay();
                                onFilteredImageShown();
                            }

                            @Override
                            public void onFailed() {

                            }
                        }, false, true);
            }
        }

        protected File renderToFile(GPUImageView... uri) {
            try {
                Bitmap bm = uri[0].b();

                File destImage;
                if (outputFile != null) {
                    MediaFileUtils.saveBitmap(context, bm, outputFile);
                    destImage = outputFile;
                } else {
                    // A new file is written at quality 100.
                    destImage = MediaFileUtils.saveBitmapToNewFile(context, bm, 100);
                }
                return destImage;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // This runs on the background thread, so onCaptureError is called off the main
                // thread.
                if (captureCallback != null) {
                    captureCallback.onCaptureError(ex);
                }
                return null;
            }
        }

        @Override
        protected File doInBackground(GPUImageView... param) {
            return renderToFile(param);
        }

        @Override
        protected void onPostExecute(File file) {
            showSavedImage(file);
        }
    }

    private static class CaptureResult {
        Bitmap bitmap;
        File file;
        Uri uri;
        Exception error;
    }

    /**
     * Decodes camera bytes, writes a JPEG and reports to listeners on the main thread. Failures
     * are carried in CaptureResult.error rather than thrown.
     */
    public static class PictureSaveTask extends AsyncTask<byte[], Integer, CaptureResult> {

        boolean reloadBitmap;
        int rotation;
        long timestamp;
        public boolean done;
        CaptureResult result;
        HashSet<CameraStateListener> listeners = new HashSet<>();
        private Context context;
        private int width;
        private int height;
        private final boolean mirrored;

        public PictureSaveTask(long timestamp, Context context, int width, int height, int rotation, boolean reloadBitmap) {
            this(timestamp, context, width, height, rotation, reloadBitmap, false);
        }

        public PictureSaveTask(long timestamp, Context context, int width, int height, int rotation, boolean reloadBitmap, boolean mirrored) {
            this.timestamp = timestamp;
            this.context = context;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.reloadBitmap = reloadBitmap;
            this.mirrored = mirrored;
        }

        /**
         * Calling this before execution makes encodeJpeg skip decoding and reuse this file and
         * uri.
         */
        public void setResult(File file, Uri uri) {
            result = new CaptureResult();
            result.file = file;
            result.uri = uri;
        }

        public void addListener(CameraStateListener listener) {
            // A listener added after completion is called at once on the caller's thread with the
            // stored result. Its exceptions are logged, not rethrown.
            if (done) {
                try {
                    listener.onFinishSavingPictureBitmap(result.file, result.uri, result.bitmap, mirrored, result.error, timestamp);
                } catch (Throwable ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                synchronized (listeners) {
                    listeners.add(listener);
                }
            }
        }

        public void removeListener(CameraStateListener listener) {
            try {
                synchronized (listeners) {
                    listeners.remove(listener);
                }
            } catch (Throwable ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Listeners are cleared after notification, so each is called at most once. Null entries
         * are skipped.
         */
        protected void onResult(CaptureResult result) {
            this.result = result;
            done = true;
            synchronized (listeners) {
                for (CameraStateListener listener : listeners) {
                    if (listener != null) {
                        listener.onFinishSavingPictureBitmap(result.file, result.uri, result.bitmap, mirrored, result.error, timestamp);
                    }
                }
                listeners.clear();

            }
        }

        protected CaptureResult encodeJpeg(byte[]... param) {
            CaptureResult captureResult = new CaptureResult();
            FileOutputStream out = null;

            try {
                // The byte array is only read when no result was preset, and then param[0] must be
                // present.
                if (result == null) {
                    byte[] data = param[0];

                    Stopwatch sw = new Stopwatch();
                    captureResult.bitmap = MediaFileUtils.decodeSampled(sw, data, width, height, rotation);

                    captureResult.file = MediaFileUtils.getImageOutputFile();
                    sw.mark("createGalleryImageFile");
                    captureResult.uri = Uri.fromFile(captureResult.file);
                    sw.mark("uri");

                    out = new FileOutputStream(captureResult.file);
                    // JPEG at quality 85. Any exception leaves the fields set so far and records
                    // the error.
                    captureResult.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

                    sw.mark("compress");
                } else {
                    captureResult = result;

                    long now = System.currentTimeMillis();

                    if (reloadBitmap) {
                        // If the file cannot be decoded, BitmapFactory returns null and the bitmap
                        // is null.
                        captureResult.bitmap = BitmapFactory.decodeFile(result.file.getAbsolutePath());
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
                Logger.error("Error saving custom camera picture", ex);
                captureResult.error = ex;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                        Logger.error("Error closing stream", ex);
                    }
                }
            }
            return captureResult;
        }

        @Override
        protected CaptureResult doInBackground(byte[]... param) {
            return encodeJpeg(param);
        }

        @Override
        protected void onPostExecute(CaptureResult result) {
            onResult(result);
        }
    }

    int frameCount = 0;
    public class FrameAccumulator {
        private LinkedList<androidx.core.e.d<byte[], Long>> pendingFrames = new LinkedList<>();
        VideoEncoderFromBuffer encoder;
        Object lock = new Object();
        File outputFile;
        boolean closed;
        boolean stopping;
        boolean stopped = false;
        ExecutorService processExecutor;
        ExecutorService frameExecutor;
        ExecutorService encodeExecutor;
        ExecutorService finishExecutor;
        boolean keepRunning = true;
        AtomicInteger pendingCount = new AtomicInteger();
        long startTimeMs;
        boolean failed;

        public FrameAccumulator(VideoEncoderFromBuffer videoEncoder) {
            this.startTimeMs = System.currentTimeMillis();
            this.encoder = videoEncoder;
        }

        public void setKeepRunning(boolean keepRunning) {
            this.keepRunning = keepRunning;
        }

        // Each frame passes three stages: encode, queue into the encoder, then drain the output.
        public void submitFrame(final byte[] buffer, final long frameTimeMs, final Camera camera) {
            // After release() frames are dropped without being counted, so stop() is not held up
            // by them.
            if (closed){
                return;
            }
            // Counted before any stage runs. drainWhenReady decrements in its finally, even when a
            // stage fails.
            final int currentCount = pendingCount.incrementAndGet();
            // Executors are created lazily on the first frame. stop() sets them to null, so a
            // later frame creates new ones.
            if (finishExecutor == null) {
                finishExecutor = Executors.newSingleThreadExecutor();
            }
            if (frameExecutor == null) {
                // Two encode threads only on API 27+ with more than 3 cores. Frames may then
                // finish encoding out of order, but the single process thread waits on each future
                // in submission order, so queueing order is kept.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) && DeviceUtils.getCpuCount() > 3) {
                    frameExecutor = Executors.newFixedThreadPool(2);
                } else {
                    frameExecutor = Executors.newSingleThreadExecutor();
                }
            }
            if (encodeExecutor == null) {
                encodeExecutor = Executors.newSingleThreadExecutor();
            }
            if (processExecutor == null) {
                processExecutor = Executors.newSingleThreadExecutor();
            }

            // The result is itself a Future from encodeFrameAsync, hence the double get() in
            // queueEncodedFrame.
            final Future frameFuture = frameExecutor.submit(() -> encodeFrame(buffer));
            final Future end = processExecutor.submit(() -> queueEncodedFrame(frameFuture, frameTimeMs));

            finishExecutor.submit(() -> {
                drainWhenReady(end, frameTimeMs, currentCount);
            });
        }

        /**
         * Returns null on failure. The double get() in queueEncodedFrame then throws, the frame is
         * not queued, and no drain happens for it.
         */
        private Future encodeFrame(byte[] buffer) throws Exception {
            Future<ByteBuffer> encodeFuture;
            try {
                // Lower nice values run first: encoding (-17) outranks queueing (5), which
                // outranks draining (14).
                android.os.Process.setThreadPriority(-17);
                // The current backlog size goes to the encoder along with the buffer.
                encodeFuture = encoder.encodeFrameAsync(buffer, CustomCameraView.this, encodeExecutor, pendingCount.get());
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                encodeFuture = null;
            }
            return encodeFuture;
        }

        private Boolean queueEncodedFrame(Future frameFuture, long frameTimeMs) throws Exception {
            ByteBuffer byteBuffer = null;
            Boolean result = false;

            try {
                android.os.Process.setThreadPriority(5);
                byteBuffer = (ByteBuffer) ((Future) frameFuture.get()).get();

                result = encoder.queueFrame(CustomCameraView.this, byteBuffer, frameTimeMs, cameraId);
                return result;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            } finally {
                // A buffer the encoder did not take is handed back
                if ((!result) && ((byteBuffer != null))) {
                    recycleOutputBuffer(byteBuffer);
                }
            }
            return false;
        }

        /**
         * Drains only if the frame was queued. It waits for this accumulator's start time to reach
         * the head of timestamps, polling every 10 ms for at most 10000 ms (1000 polls), then
         * drains anyway. An empty list throws, which is logged, and the drain still runs.
         */
        private void drainWhenReady(Future end, long frameTimeMs, int frameIndex) {
            long startMs = System.currentTimeMillis();
            try {
                android.os.Process.setThreadPriority(14);
                if ((Boolean) end.get()) {
                    int sleepMs = 0;
                    try {
                        // Wait until this accumulator is the first in line, at most 10 seconds
                        while (true) {
                            if (timestamps.getFirst() != startTimeMs) {
                                ThreadUtils.sleepOffMainThread(10L);
                                sleepMs = sleepMs + 10;
                                if (sleepMs < 10000) {
                                    continue;
                                } else {
                                    break;
                                }
                            }
                            break;
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    encoder.drainVideoOutput(frameTimeMs, 50000L, -1L);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            } finally {
                pendingCount.decrementAndGet();
            }
        }

        /**
         * Runs once: later calls return at once. It waits for pendingCount to reach 0 in 5 ms
         * steps for about 10 s, then shuts down each executor with up to 30 s per executor. That
         * is a worst case of about 130 s before the final drain and reset.
         */
        public void stop() throws InterruptedException {
            if (stopping) {
                return ;
            }

            // The callback is told of completion before the pending frames have been drained.
            if (cameraCallback != null) {
                cameraCallback.onComplete();
            }

            try {
                stopping = true;
                boolean encodeRequested = false;
                setKeepRunning(encodeRequested);
                int time = 0;
                int pending = pendingCount.get();
                while (pendingCount.get() > 0) {
                    time = time + 5;
                    Thread.sleep(5);
                    if (time > 10000) {
                        break;
                    }
                }
                if (encodeExecutor != null) {
                    encodeExecutor.shutdown();
                    encodeExecutor.awaitTermination(30, TimeUnit.SECONDS);
                    encodeExecutor = null;
                }

                if (frameExecutor != null) {
                    frameExecutor.shutdown();
                    frameExecutor.awaitTermination(30, TimeUnit.SECONDS);
                    frameExecutor = null;
                }

                if (processExecutor != null) {
                    processExecutor.shutdown();
                    processExecutor.awaitTermination(30, TimeUnit.SECONDS);
                    processExecutor = null;
                }

                if (finishExecutor != null) {
                    finishExecutor.shutdown();
                    finishExecutor.awaitTermination(30, TimeUnit.SECONDS);
                    finishExecutor = null;
                }

                encoder.drainVideoOutput(0L, 600000L, 600000L);

                encoder.reset();
                stopped = true;
            } catch (Throwable ex) {
                // Set so that release() does not report a second failure for the same recording.
                failed = true;
                if (cameraCallback != null) {
                    cameraCallback.onTaskFailed(ex);
                }
            }
        }

        /**
         * Sets closed first, so submitFrame ignores frames from here on. Repeated calls return at
         * once.
         */
        public void release() {
            if (closed) {
                return;
            }
            if (!closed) {
                closed = true;
            }
            long startMs = System.currentTimeMillis();
            synchronized (lock) {
                long ms = System.currentTimeMillis() - startMs;
                Log.i("craft", "CustomCameraView.accumulator.close " + ms + " accumulatorCounter:" + pendingCount.get());
            }
            try {
                encoder.stopRecording();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                if (!failed && cameraCallback != null) {
                    cameraCallback.onTaskFailed(ex);
                }
            }
            synchronized (timestamps) {
                timestamps.poll();
            }
        }

        public int getPendingCount() {
            synchronized (accumulator.pendingFrames) {
                return accumulator.pendingFrames.size();
            }
        }
    }

    private static class CameraHandlerThread extends HandlerThread {
        Camera camera;
        Handler handler = null;
        int facing;

        /**
         * The thread is started before getLooper(), which blocks until the looper exists. The
         * handler therefore posts to this thread.
         */
        CameraHandlerThread(int facing) {
            super("CameraHandlerThread");
            this.facing = facing;
            start();
            handler = new Handler(getLooper());
        }

        synchronized void signalWaiter() {
            notify();
        }

        /**
         * Opens the first camera whose facing matches. Returns null if none matches.
         */
        private Camera openCamera(int cameraFacing) {
            Camera camera = null;
            Camera.CameraInfo info = new Camera.CameraInfo();
            int ncameras = Camera.getNumberOfCameras();

            for (int i = 0; i < ncameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == cameraFacing) {
                    camera = Camera.open(i);
                    break;
                }
            }
            return camera;
        }

        void stopPreview() {
            handler.post(() -> stopPreviewInternal());
        }

        private void stopPreviewInternal() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            camera.stopPreview();
        }

        /**
         * Opening is posted to the camera thread so Camera callbacks use that thread's looper. The
         * caller blocks until openCameraInternal signals.
         */
        void openCameraAndWait() {
            handler.post(() -> openCameraInternal());
            try {
                wait();
            } catch (InterruptedException ex) {
                Log.w("MPAndroidChart", "wait was interrupted");
            }
        }

        private void openCameraInternal() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            camera = openCamera(facing);
            signalWaiter();
        }
    }
}
