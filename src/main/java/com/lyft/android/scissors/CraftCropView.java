/*
 * Shows a preview bitmap that the user pans and pinches behind a centred crop frame, then produces
 * the framed region either from the preview or from a full-resolution image file. Touch events
 * feed viewportTouchManager, whose scale and position become the draw matrix in onDraw; the area
 * outside the frame is then dimmed and a thin border is drawn around it. getCroppedBitmap
 * re-renders that same matrix into a frame-sized bitmap. cropFullSize needs setFullSizeFile first:
 * it maps the on-screen scale and position onto fullSizeTouchManager for the decoded file, applies
 * the EXIF rotation and recycles the preview, so the view is empty afterwards.
 */
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.garralix.android.b.RotateScript;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ViewUtils;

import java.io.File;

public class CraftCropView extends AppCompatImageView {
    /**
     * Evaluated once when the class loads; on SDK 18 and above, quarter-turn EXIF rotations in
     * cropFullSize go through rotateBitmap instead of a final Matrix rotation.
     */
    static final boolean useRenderScript = AndroidVersions.isSdkAtLeast(18);
    /**
     * Drives what is drawn on screen and receives every touch event, while fullSizeTouchManager is
     * only positioned inside cropFullSize to replay the same scale and position on the full-size
     * decode.
     */
    private TouchManager viewportTouchManager;
    private TouchManager fullSizeTouchManager;
    private Paint overlayPaint;
    private Paint borderPaint;
    private Paint imagePaint;
    private Matrix drawMatrix;
    private Bitmap image;
    /**
     * Set by setFullSizeFile from the EXIF orientation, so it is always 0, 90, 180 or 270.
     */
    private int rotationDegrees;
    /**
     * True only for the 90 and 270 cases, where the stored pixels are sideways relative to how the
     * image is shown.
     */
    private boolean isRotated;

    /**
     * Source for cropFullSize, which returns null while this is null; setFullSizeFile ignores
     * null, so once set this can only be replaced.
     */
    private File fullSizeFile;

    /**
     * The bitmap constructor leaves file null and the file constructor leaves bitmap null, so
     * callers check which one is set.
     */
    public static class CropResult {
        public Bitmap bitmap;
        public File file;

        public CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public CropResult(File file) {
            this.file = file;
        }
    }

    public CraftCropView(Context context) {
        super(context);
        overlayPaint = new Paint();
        borderPaint = new Paint();
        imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        drawMatrix = new Matrix();
        rotationDegrees = 0;
        isRotated = false;
        // init comes last because it colours overlayPaint and borderPaint, which must already
        // exist.
        init(context, null);
    }

    public CraftCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayPaint = new Paint();
        borderPaint = new Paint();
        imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        drawMatrix = new Matrix();
        rotationDegrees = 0;
        isRotated = false;
        // Same order as the one-argument constructor; here the XML attributes reach
        // CropViewConfig.
        init(context, attrs);
    }

    /**
     * Both touch managers receive the same CropViewConfig object, so a viewport ratio written
     * through either one is seen by both; each tracks at most two pointers, enough for a pinch.
     */
    void init(Context context, AttributeSet attrs) {
        CropViewConfig config = CropViewConfig.fromAttributes(context, attrs);
        // The overlay colour is replaced after the attributes are read, so an overlay colour given
        // in XML has no effect here.
        config.setOverlayColor((int)0x92000000);  // 0.573
        viewportTouchManager = new TouchManager(2, config);
        fullSizeTouchManager = new TouchManager(2, config);
        overlayPaint.setColor(config.getOverlayColor());
        borderPaint.setColor(0xffff586d);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no image neither the bitmap nor the frame overlay is drawn.
        if (image == null) {
            return;
        }

        // The image goes first so the translucent overlay dims it rather than being covered by it.
        drawImage(canvas);
        drawOverlay(canvas);
    }

    private void drawImage(Canvas canvas) {
        // applyToMatrix only post-concatenates, so without this reset each frame would stack
        // another transform on top of the last one.
        drawMatrix.reset();
        viewportTouchManager.applyToMatrix(drawMatrix);
        canvas.drawBitmap(image, drawMatrix, imagePaint);
    }

    private void drawOverlay(Canvas canvas) {
        int vw = viewportTouchManager.getViewportWidth();
        int vh = viewportTouchManager.getViewportHeight();

        // The frame is centred, so half the leftover space lies on each side: a 1080x1920 view
        // with a 1080x810 viewport gives xOverhang 0 and yOverhang 555, leaving zero-width left
        // and right strips. The borders sit just outside the frame, 2dp thick, and the left and
        // right ones extend by that amount top and bottom to fill the corners.
        int xOverhang = (getWidth() - vw) / 2;
        int yOverhang = (getHeight() - vh) / 2;

        // left overlay
        canvas.drawRect(0, yOverhang, xOverhang, getHeight() - yOverhang, overlayPaint);

        // top overlay
        canvas.drawRect(0, 0, getWidth(), yOverhang, overlayPaint);

        // right overlay
        canvas.drawRect(getWidth() - xOverhang, yOverhang, getWidth(), getHeight() - yOverhang, overlayPaint);

        // bottom overlay
        canvas.drawRect(0, getHeight() - yOverhang, getWidth(), getHeight(), overlayPaint);

        // borders
        final int borderPadding = ScreenUtils.dpToPx(getContext(), 2);
        // left border
        canvas.drawRect(
                xOverhang - borderPadding,
                yOverhang - borderPadding,
                xOverhang,
                (getHeight() - yOverhang) + borderPadding,
                borderPaint);
        // top border
        canvas.drawRect(xOverhang, yOverhang - borderPadding, getWidth() - xOverhang, yOverhang, borderPaint);
        // right border
        canvas.drawRect(
                getWidth() - xOverhang,
                yOverhang - borderPadding,
                getWidth() - xOverhang + borderPadding,
                (getHeight() - yOverhang) + borderPadding,
                borderPaint);
        // bottom border
        canvas.drawRect(
                xOverhang,
                getHeight() - yOverhang,
                getWidth() - xOverhang,
                getHeight() - yOverhang + borderPadding,
                borderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The viewport size depends on the view size, so it is recomputed whenever layout changes
        // it.
        updateTouchBounds();
    }

    /**
     * Returns 0 when there is no image, which setViewportRatio passes on as no fixed ratio.
     */
    public float getImageRatio() {
        Bitmap image = getImageBitmap();
        return image != null ? (float) image.getWidth() / image.getHeight() : 0;
    }

    public float getViewportRatio() {
        return viewportTouchManager.getViewportRatio();
    }

    public void setViewportRatio(float aspectRatio) {
        // A ratio of exactly 0 means follow the image; if no image is set yet this is still 0, and
        // TouchManager then uses the image ratio whenever bounds are next computed.
        if (Float.compare(aspectRatio, 0f) == 0) {
            aspectRatio = getImageRatio();
        }
        viewportTouchManager.setViewportRatio(aspectRatio);
        // Both managers write to the shared config, so the full-size crop stays on the same ratio.
        fullSizeTouchManager.setViewportRatio(aspectRatio);
        // Only viewportTouchManager gets new bounds here; fullSizeTouchManager is sized later
        // inside cropFullSize.
        updateTouchBounds();
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        // A non-positive resource id clears the image instead of decoding anything.
        Bitmap bitmap = resId > 0 ? BitmapFactory.decodeResource(getResources(), resId) : null;
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A BitmapDrawable hands over its own bitmap; any other drawable is rendered to a bitmap
        // at the view's current width and height, and null clears the image.
        Bitmap bitmap = drawable instanceof BitmapDrawable
                ? ((BitmapDrawable)drawable).getBitmap()
                : (drawable != null ? DrawableUtils.toBitmap(drawable, this.getWidth(), this.getHeight()) : null);
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageURI(Uri uri) {
        // A null uri is ignored and leaves the current image in place; otherwise Glide loads the
        // bitmap asynchronously with the application context and calls setImageBitmap when it
        // arrives.
        if (uri != null) {
            Glide.with(getContext().getApplicationContext())
                    .asBitmap()
                    .load(uri)
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            CraftCropView.this.setImageBitmap(resource);
                        }
                    });
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Bounds are updated right away so the viewport getters reflect the new image, while the
        // redraw is posted to the main looper so invalidate runs on the UI thread whichever thread
        // calls this.
        image = bitmap;
        updateTouchBounds();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    public Bitmap getImageBitmap() {
        return image;
    }

    /**
     * Update the viewport manager with the view/image bounds.
     */
    private void updateTouchBounds() {
        // With no image the manager gets a 0x0 image, which still resizes the viewport but skips
        // the scale and limit updates.
        final boolean noImage = image == null;
        final int imageWidth = noImage ? 0 : image.getWidth();
        final int imageHeight = noImage ? 0 : image.getHeight();

        viewportTouchManager.setImageBounds(imageWidth, imageHeight, getWidth(), getHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        // Every event reaches the touch manager whatever super returns, and the view is redrawn
        // after each one so pans and pinches show immediately.
        viewportTouchManager.onTouchEvent(event);
        invalidate();

        // We want the whole touch stream.
        // Know when events end it important.
        return true;
    }

    /**
     * Produces the framed area at screen resolution: a viewport-sized bitmap is drawn with the
     * same matrix as onDraw, shifted so the frame's top-left corner lands at the origin; returns
     * null when there is no image.
     */
    public Bitmap getCroppedBitmap() {
        if (image == null) {
            return null;
        }

        Bitmap.Config config = image.getConfig();
        // Some bitmaps report no config; ARGB_8888 is used for them.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        int vh = viewportTouchManager.getViewportHeight();
        int vw = viewportTouchManager.getViewportWidth();

        int xOffset = (getWidth() - vw) / 2;
        int yOffset = (getHeight() - vh) / 2;

        // Extract the framed area from the current image.
        Bitmap cropped = Bitmap.createBitmap(vw, vh, config);
        Canvas canvas = new Canvas(cropped);
        // For a 1080x1920 view with a 1080x810 viewport the offsets are 0 and 555, so the canvas
        // is shifted up 555 pixels before drawing.
        canvas.translate(-xOffset, -yOffset);
        drawImage(canvas);
        return cropped;
    }

    /**
     * cropFullSize uses these when turning scaled sizes and offsets into pixel counts; floor
     * rounds toward negative infinity, so -0.5 becomes -1.
     */
    public static int floorToInt(float value) {
        return (int) Math.floor(value);
    }

    public static int ceilToInt(float value) {
        return (int) Math.ceil(value);
    }

    /**
     * Rebuilds the crop from fullSizeFile: reads its size, decodes it in ARGB_8888, rotates it per
     * EXIF and draws it through fullSizeTouchManager into a 4:3 or 3:4 bitmap whose width is held
     * near 2048 pixels. The preview is recycled and cleared on every path except the early return,
     * so this is meant to be the last call on the view.
     */
    public CropResult cropFullSize() {
        if (fullSizeFile == null) return null;

        BitmapFactory.Options bmOptions = BitmapUtils.decodeBounds(fullSizeFile);

        // return the preview crop if the viewport is larger than the source image
        int finalWidth = viewportTouchManager.getViewportWidth();
        int finalHeight = viewportTouchManager.getViewportHeight();
        // The preview crop is returned only when the viewport exceeds the source in both
        // dimensions: a 1080x810 viewport over a 1000x700 file qualifies, over a 1200x700 file it
        // does not.
        if (finalWidth > bmOptions.outWidth && finalHeight > bmOptions.outHeight) {
            return new CropResult(getCroppedBitmap());
        }

        boolean rotateRenderScript;
        boolean rotate;
        int rotation = rotationDegrees;
        float zoomLevel = this.getScale();

        // 90 and 270 go to RenderScript when it is available, otherwise to the Matrix path flagged
        // by rotate, and 180 sets neither flag; for example 90 on SDK 21 gives rotateRenderScript
        // true and rotate false.
        rotate = rotation == 90 || rotation == 270;
        rotateRenderScript = rotate && useRenderScript;
        rotate = rotate && !rotateRenderScript;

        TouchManager tm = viewportTouchManager;

        int imageWidth;
        int imageHeight;

        // On the Matrix path the stored pixels are still sideways, so the viewport's width and
        // height are swapped to match them.
        if (rotate) {
            imageWidth = tm.getViewportHeight();
            imageHeight = tm.getViewportWidth();
        } else {
            imageWidth = tm.getViewportWidth();
            imageHeight = tm.getViewportHeight();
        }

        int width = image.getWidth();
        int height = image.getHeight();

        float originalRatio = width / (float) height;
        // Fixed at 4:3 for the shortcut test below, independent of the ratio held by the touch
        // managers.
        float viewportRatio = 4f / 3;

        // No need to rescale or rotate!
        if (zoomLevel == 1 && originalRatio == viewportRatio) {
            Bitmap unusedPreview = image;
            setImageBitmap(null);
            unusedPreview.recycle();
            try {
                return new CropResult(fullSizeFile);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        // The preview is released before the full decode so the two are not held at once; the view
        // shows nothing from here on.
        Bitmap previewImage = image;
        setImageBitmap(null);
        previewImage.recycle();

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap fullImage = BitmapFactory.decodeFile(fullSizeFile.getAbsolutePath(), options2);

        final boolean viewportThinnerThanOriginal = zoomLevel > originalRatio;
        final boolean viewportEqualsOriginal = zoomLevel == originalRatio;
        final boolean viewportWiderThanOriginal = zoomLevel < originalRatio;

        // After this call the pixels are upright, so the width and height read below already
        // include the rotation.
        if (rotateRenderScript) {
            fullImage = rotateBitmap(getContext(), fullImage, rotation);
        }
        // On the Matrix path the dimensions are swapped so they describe the image as displayed.
        int fullWidth = rotate ? fullImage.getHeight() : fullImage.getWidth();
        int fullHeight = rotate ? fullImage.getWidth() : fullImage.getHeight();

        // ratio between the full size image and the preview image
        float horizontalScale = fullWidth / (float) width;
        float verticalScale = fullHeight / (float) height;
        // Starts as the on-screen zoom and becomes the divisor that shrinks the full-size crop to
        // the output size.
        float lessScale = viewportTouchManager.getScale();

        // The viewport width in full-size pixels; a 1080-pixel viewport at scale 4.0 gives 4320.
        int croppedScaledW = floorToInt(imageWidth * horizontalScale);
        floorToInt(imageHeight * verticalScale);

        int croppedToScale4by3W, croppedToScale4by3H;
        if (rotate) {
            // ViewUtils.getAlignedSizeDown turns that width into a width and height pair, for a
            // 3:4 target on the Matrix rotation path and 4:3 otherwise.
            ViewUtils.Size size = ViewUtils.getAlignedSizeDown(croppedScaledW, 0.75f);
            croppedToScale4by3W = size.width;
            croppedToScale4by3H = size.height;
        } else {
            ViewUtils.Size size = ViewUtils.getAlignedSizeDown(croppedScaledW, 1.3333334f);
            croppedToScale4by3W = size.width;
            croppedToScale4by3H = size.height;
        }

        // max pixel width for the final crop is 2048
        int lessScaleW = ceilToInt((float) croppedToScale4by3W / lessScale);
        if (lessScaleW > 2048) {
            float roundMultiplier = (float) lessScaleW / 2048f;
            lessScale = lessScale + roundMultiplier - 1;
            lessScaleW = ceilToInt((float) croppedToScale4by3W / lessScale);
        }

        int roundedW, roundedH;
        if (rotate) {
            // The capped width becomes the final output size under the same aspect rule as above.
            ViewUtils.Size roundedSize = ViewUtils.getAlignedSizeDown(lessScaleW, 0.75f);
            roundedW = roundedSize.width;
            roundedH = roundedSize.height;
        } else {
            ViewUtils.Size roundedSize = ViewUtils.getAlignedSizeDown(lessScaleW, 1.3333334f);
            roundedW = roundedSize.width;
            roundedH = roundedSize.height;
        }

        final Bitmap bmResult = Bitmap.createBitmap(roundedW, roundedH, Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(bmResult);

        // Output pixels per full-size crop pixel on each axis; 2048 over 4320 is about 0.474.
        float diffX = roundedW / (float) croppedToScale4by3W;
        float diffY = roundedH / (float) croppedToScale4by3H;

        // The view's width and height, swapped for a Matrix rotation.
        float xOffset = (float) Math.ceil(rotate ? getHeight() : getWidth());
        float yOffset = (float) Math.ceil(rotate ? getWidth() : getHeight());

        // Shifts the drawing so the view's centre maps to the output's centre: the whole view span
        // in output pixels minus the output span, halved. For a 1080x1920 view, scale 4.0 and a
        // 2048x1536 output, leftDiff comes out near 0 and topDiff about 1052, which is the
        // 555-pixel vertical overhang in output pixels.
        int leftDiff = floorToInt((xOffset * diffX * (rotate ? verticalScale : horizontalScale) - roundedW) / 2);
        int topDiff = floorToInt((yOffset * diffY * (rotate ? horizontalScale : verticalScale) - roundedH) / 2);

        // The translate is applied before the scale, so these offsets are in output pixels while
        // everything drawn afterwards is shrunk by 1/lessScale.
        canvas2.translate(-leftDiff, -topDiff);

        final float finalScaleEdge = 1f / lessScale;
        canvas2.scale(finalScaleEdge, finalScaleEdge);

        drawMatrix.reset();
        // setImageBounds recomputes this manager's minimum scale and clamps its position, so the
        // on-screen scale and the mapped position are written only after it, overriding those
        // adjustments.
        fullSizeTouchManager.setImageBounds(fullImage.getWidth(), fullImage.getHeight(), croppedToScale4by3W, croppedToScale4by3H);
        fullSizeTouchManager.setScale(viewportTouchManager.getScale());
        TouchPoint position = viewportTouchManager.getPosition();
        if (rotate) {
            // Preview coordinates are multiplied by the full-to-preview scales; on the Matrix
            // rotation path x and y are exchanged to follow the sideways pixels.
            fullSizeTouchManager.getPosition().set(position.getY() * horizontalScale, position.getX() * verticalScale);
        } else {
            fullSizeTouchManager.getPosition().set(position.getX() * horizontalScale, position.getY() * verticalScale);
        }
        fullSizeTouchManager.applyToMatrix(drawMatrix);


        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setFilterBitmap(true);
        // The full image is recycled straight after being drawn, since only bmResult is needed
        // from here.
        canvas2.drawBitmap(fullImage, drawMatrix, paint);
        fullImage.recycle();

        // A RenderScript rotation was already applied, so only rotate the remaining cases here.
        if (rotate || rotation == 180) {
            // The 180 case always lands here, and 90 or 270 only on the Matrix path; rotating a
            // 3:4 output by 90 or 270 yields a 4:3 bitmap, and bmResult is recycled once the
            // rotated copy exists.
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap tempImage = Bitmap.createBitmap(bmResult, 0, 0,
                    bmResult.getWidth(), bmResult.getHeight(), matrix, true);
            bmResult.recycle();
            return new CropResult(tempImage);
        }

        return new CropResult(bmResult);
    }

    public int getViewportWidth() {
        return viewportTouchManager.getViewportWidth();
    }

    public int getViewportHeight() {
        return viewportTouchManager.getViewportHeight();
    }

    public TouchManager getTouchManager() {
        return viewportTouchManager;
    }

    /**
     * Zoom of the on-screen image; cropFullSize compares it with 1 to take the unscaled shortcut.
     */
    public float getScale() {
        return getTouchManager().getScale();
    }

    /**
     * Returns the manager's live position object, so changing it moves the image on the next draw.
     */
    public TouchPoint getPosition() {
        return getTouchManager().getPosition();
    }

    /**
     * A null file is ignored and keeps any earlier file and rotation; otherwise the EXIF rotation
     * is read immediately so cropFullSize can use it.
     */
    public void setFullSizeFile(File fullSizeFile) {
        if (fullSizeFile != null) {
            this.fullSizeFile = fullSizeFile;
            this.rotationDegrees = readExifRotation(fullSizeFile);
            this.isRotated = this.rotationDegrees == 90 || this.rotationDegrees == 270;
        }
    }

    public File getFullSizeFile() {
        return this.fullSizeFile;
    }

    /**
     * Scale 0 is raised to the minimum covering scale by recalculate and the image is centred in
     * the view; with no image recalculate returns early and the scale stays 0.
     */
    public void resetViewport() {
        viewportTouchManager.setScale(0);
        viewportTouchManager.getPosition().set(getWidth() / 2, getHeight() / 2);
        viewportTouchManager.recalculate();
        invalidate();
    }

    /**
     * Uses a new RenderScript context that is destroyed before returning. The input bitmap is
     * recycled once its allocation exists, so callers must not use it afterwards; the output has
     * width and height swapped for 90 and 270.
     */
    public Bitmap rotateBitmap(Context context, Bitmap inputBitmap, int rotation) {
        RenderScript rsContext = RenderScript.create(context);
        RotateScript rotationScript = new RotateScript(rsContext);

        rotationScript.setWidth(inputBitmap.getWidth());
        rotationScript.setHeight(inputBitmap.getHeight());

        Allocation inAlloc = Allocation.createFromBitmap(rsContext, inputBitmap,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT);

        // Clean up bitmap
        inputBitmap.recycle();

        // The source pixels reach the script through setInput, while the kernel runs over
        // outAlloc, whose contents are then copied into outputBitmap.
        rotationScript.setInput(inAlloc);

        int outputWidth = inputBitmap.getWidth();
        int outputHeight = inputBitmap.getHeight();

        if (rotation == 90 || rotation == 270) {
            outputWidth = inputBitmap.getHeight();
            outputHeight = inputBitmap.getWidth();
        }

        Bitmap outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight, inputBitmap.getConfig());
        Allocation outAlloc = Allocation.createFromBitmap(rsContext, outputBitmap,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT);

        if (rotation == 180) {
            rotationScript.rotate180(outAlloc, outAlloc);
        } else if (rotation == 270) {
            rotationScript.rotate270(outAlloc, outAlloc);
        } else {
            // Any other rotation runs the 90 degree kernel
            rotationScript.rotate90(outAlloc, outAlloc);
        }

        outAlloc.copyTo(outputBitmap);
        rsContext.destroy();

        return outputBitmap;
    }

    /**
     * Maps the EXIF orientation tag to degrees; mirrored orientations, a missing tag and any read
     * failure all give 0, with failures logged.
     */
    public int readExifRotation(File file) {
        try {
            ExifInterface ei = new ExifInterface(file.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                case ExifInterface.ORIENTATION_NORMAL: default:
                    return 0;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return 0;
    }
}
