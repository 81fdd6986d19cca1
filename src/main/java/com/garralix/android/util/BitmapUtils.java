/*
 * Decodes bitmaps from Base64 text, files and byte arrays, shrinks them toward requested sizes and
 * applies EXIF orientation. Each decoder first reads only the image bounds, derives an
 * inSampleSize from them, and then decodes the pixels. Orientation comes from ExifInterface for
 * files and from readExifInfo's metadata for byte arrays. Results are rotated with a Matrix when
 * needed, then sized by scaleBitmap (files) or cropToFill (rotated bytes); unrotated bytes are
 * decoded as a centered region instead. Intermediate bitmaps are recycled once a replacement
 * exists, so the caller owns only the returned bitmap.
 */
package com.garralix.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.drew.imaging.ImageProcessingException;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Metadata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class BitmapUtils {

    /**
     * Keyed by the full Base64 string; decodeBase64 looks a bitmap up here before decoding. The
     * value 50 is only the initial capacity of the LinkedHashMap, not a limit.
     */
    private static Map<String, Bitmap> bitmapCache = new LinkedHashMap<>(50);

    public static Bitmap decodeFromJson(JSONObject obj) {
        // optString yields an empty string when "b64" is absent, so a missing or empty value
        // returns null without reaching the decoder.
        String b64 = obj.optString("b64");
        if (!TextUtils.isEmpty(b64)) {
            return decodeBase64(b64);
        }

        return null;
    }


    public static Bitmap decodeBase64(String b64) {
        if (b64 == null) {
            return null;
        }
        // Identical text returns the cached instance. On a miss, BitmapFactory returns null when
        // the decoded bytes are not a supported image.
        Bitmap theBitmap = bitmapCache.get(b64);
        if (theBitmap == null) {
            byte[] data = Base64.decode(b64.getBytes(), Base64.NO_WRAP);
            System.currentTimeMillis();
            theBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        return theBitmap;
    }

    public static Bitmap decodeFileScaled(Context context, File file, int maxDimension, int minDimension) throws FileNotFoundException, IOException {
        // ARGB_8888 stores four bytes per pixel.
        return decodeFileScaledWithConfig(context, file, maxDimension, minDimension, Bitmap.Config.ARGB_8888);
    }

    /**
     * Opens the file twice, once with inJustDecodeBounds to read only its size and once for the
     * pixels, because a FileInputStream cannot be rewound.
     */
    public static Bitmap decodeFileScaledWithConfig(Context context, File file, int maxDimension, int minDimension, Bitmap.Config decodeConfig) throws FileNotFoundException, IOException {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inDither = false;
        bmOptions.inJustDecodeBounds = true;
        System.currentTimeMillis();
        FileInputStream boundsStream = new FileInputStream(file);
        try {
            BitmapFactory.decodeStream(boundsStream, null, bmOptions);
        } finally {
            boundsStream.close();
        }
        int photoWidth = bmOptions.outWidth;
        int photoHeight = bmOptions.outHeight;

        // Zero limits become 1 so that the divisions below never divide by zero.
        if (maxDimension == 0) {
            maxDimension = 1;
        }

        if (minDimension == 0) {
            minDimension = 1;
        }

        // This integer ratio may be 0. BitmapFactory treats values below 1 as 1 and rounds other
        // values down to a power of two. Example: 4000x3000 with max 1000 and min 500 gives min(4,
        // 6) = 4, which decodes at 1000x750.
        int scaleFactor = Math.min(photoWidth / maxDimension, photoHeight / minDimension);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inScaled = false;
        bmOptions.inDither = false;
        bmOptions.inPreferredConfig = decodeConfig;

        System.currentTimeMillis();
        FileInputStream pixelStream = new FileInputStream(file);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(pixelStream, null, bmOptions);
        } finally {
            pixelStream.close();
        }

        int rotateDegrees = 0;


        ExifInterface ei = new ExifInterface(file.getAbsolutePath());
        int rotateFlag = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);


        // Mirrored or transposed orientation values fall to the default case and leave the bitmap
        // unrotated.
        switch (rotateFlag) {
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                //nothing to change
                break;


            case ExifInterface.ORIENTATION_ROTATE_90:
                rotateDegrees = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotateDegrees = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotateDegrees = 270;
                break;

            default:
        }


        Bitmap resultBitmap = bitmap;

        if (rotateDegrees > 0) {
            Matrix m = new Matrix();
            m.postRotate(rotateDegrees);
            resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            // createBitmap can return its source, so the decoded bitmap is recycled only when a
            // distinct rotated copy exists.
            if (bitmap != resultBitmap) {
                bitmap.recycle();
            }
        }

        //scale down to the requested dimension
        if (resultBitmap.getWidth() > maxDimension) {
            // A width above maxDimension is scaled to exactly maxDimension, keeping the aspect
            // ratio. The height is checked only when the width already fits.
            resultBitmap = scaleBitmap(resultBitmap, maxDimension / (float) resultBitmap.getWidth(), true);
        } else if (maxDimension >= resultBitmap.getWidth()) {
            if (resultBitmap.getHeight() > minDimension) {
                // Continuing the example, 1000x750 keeps its width, so its height is scaled by
                // 500/750 to give 667x500.
                resultBitmap = scaleBitmap(resultBitmap, minDimension / (float) resultBitmap.getHeight(), true);
            }
        }

        return resultBitmap;
    }

    /**
     * The stopwatch is optional, and each stage marks it only when it is non-null. Unlike
     * decodeFileScaled, the result follows the requested aspect ratio: rotated images are cropped
     * to exactly reqWidth x reqHeight, and unrotated ones are region-decoded at the sampled size.
     */
    public static Bitmap decodeBytesOriented(Stopwatch stopwatch, byte[] bytes, int reqWidth, int reqHeight) throws Exception {

        int inWidth;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        System.currentTimeMillis();

        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);

        inWidth = opt.outWidth;

        if (stopwatch != null) stopwatch.mark("inJustDecodeBounds");

        // Zero requests become 1 so that the aspect-ratio and sample-size math never divides by
        // zero.
        reqWidth = reqWidth == 0 ? 1 : reqWidth;
        reqHeight = reqHeight == 0 ? 1 : reqHeight;

        int inSampleSize = calcSampleSizeForOptions(opt, reqWidth, reqHeight);

        opt.inJustDecodeBounds = false;
        opt.inSampleSize = inSampleSize;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

        int rotateDegrees = 0;


        //read exif
        ExifInfo info = readExifInfo(new ByteArrayInputStream(bytes));

        // The width and height used by the region path come from this metadata, not from the
        // bounds decode above.
        int rotateFlag = info.orientation;
        if (stopwatch != null) stopwatch.mark("readInformation-" + rotateFlag);
        // Any value other than the three rotations, including the mirrored ones, takes the default
        // branch and goes to the region decoder.
        switch (rotateFlag) {
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                //nothing to change
                break;


            case ExifInterface.ORIENTATION_ROTATE_90:
                rotateDegrees = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotateDegrees = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotateDegrees = 270;
                break;
        }

        Bitmap resultBitmap;

        if (rotateDegrees > 0) {
            System.currentTimeMillis();
            // Rotated images are decoded whole at the sampled size, rotated, and then cropped to
            // fill the requested box. Both intermediates are recycled along the way.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
            if (stopwatch != null) stopwatch.mark("decodeStream-" + inWidth + "-" + opt.outWidth + "-" + bitmap.getWidth());

            Matrix m = new Matrix();
            m.postRotate(rotateDegrees);
            resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (stopwatch != null) stopwatch.mark("createResultBitmap-" + rotateFlag);

            bitmap.recycle();

            // Height comes before width here, matching the fillCrop signature.
            Bitmap croppedResultBitmap = BitmapUtils.fillCrop(resultBitmap, reqHeight, reqWidth);
            resultBitmap.recycle();
            resultBitmap = croppedResultBitmap;
        } else {
            // decode only the centered region matching the requested aspect ratio: a band across
            // the full width, or across the full height when the slot is narrower than the image
            int reqScaledWidth = Math.round(info.width / ((float) reqWidth / (float) reqHeight));
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(new ByteArrayInputStream(bytes), false);
            // reqScaledWidth is the height of a full-width band with the requested ratio. Example:
            // 4000x3000 with 400x200 (ratio 2) gives 2000, so topY = 500 and leftX = max(0, (4000
            // - 6000) / 2) = 0, which yields Rect(0, 500, 4000, 2500).
            int topY = Math.max(0, (info.height - reqScaledWidth) / 2);
            int leftX = Math.max(0, (info.width - Math.round(info.height * ((float) reqWidth / (float) reqHeight))) / 2);
            Rect regionRect = new Rect(leftX, topY, info.width - leftX, info.height - topY);
            try {
                // The sample size still applies. With 8 for the example above, the result is
                // 500x250, not exactly 400x200.
                resultBitmap = decoder.decodeRegion(regionRect, opt);
            } finally {
                // Released in finally so that the decoder's native memory is freed even if
                // decodeRegion throws.
                decoder.recycle();
            }
            if (stopwatch != null) stopwatch.mark("BitmapRegionDecoder-"+regionRect.toShortString());
        }

        return resultBitmap;
    }

    /**
     * Crops with no rotation, using the source bitmap's config. Note the height-before-width
     * parameter order.
     */
    public static Bitmap fillCrop(Bitmap bitmap, int cropHeight, int cropWidth) {
        return cropToFill(bitmap, cropHeight, cropWidth, 0, null);
    }

    /**
     * Scales the source by the larger of the two ratios so that it covers the whole target,
     * centers it, and draws it into a new cropWidth x cropHeight bitmap; the overflow falls
     * outside the canvas. Example: 800x600 into 400x400 gives scale 0.667 and a 533x400 image
     * drawn at left -66.7, trimming about 67 pixels from each side. The source is not recycled.
     */
    public static Bitmap cropToFill(Bitmap bitmap, int cropHeight, int cropWidth, int rotationInDegrees, Bitmap.Config config) {
        // Determine which dimension needs to be cropped and the scaled size of that dimension
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.max(cropWidth / (float) width, cropHeight / (float) height);
        float scaledWidth = width * scale;
        float scaledHeight = height * scale;

        // Determine the location on the scaled dimension where the two rectangles will overlap
        float left = (cropWidth - scaledWidth) / 2;
        float top = (cropHeight - scaledHeight) / 2;

        RectF target = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        // A null config reuses the source bitmap's config.
        Bitmap cropped = Bitmap.createBitmap(cropWidth, cropHeight, config == null ? bitmap.getConfig() : config);
        Canvas canvas = new Canvas(cropped);
        Paint pain = new Paint();
        if (rotationInDegrees != 0) {
            // Rotation pivots on the canvas center, while the covering scale is computed from the
            // unrotated sizes.
            canvas.rotate(rotationInDegrees, cropWidth / 2, cropHeight / 2);
        }
        canvas.drawBitmap(bitmap, null, target, pain);
        return cropped;
    }


    /**
     * Reads only outWidth and outHeight, so opt must come from a bounds decode.
     */
    public static int calcSampleSizeForOptions(BitmapFactory.Options opt, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = opt.outHeight;
        final int width = opt.outWidth;

        return calcInSampleSize(width, height, reqWidth, reqHeight);
    }

    public static int calcInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        // Images already within both requested sizes keep a sample size of 1. Example: 4000x3000
        // toward 400x200 tries 2, 4 and 8, then stops because 1500/8 = 187 is not above 200, and
        // returns 8.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Immutable result of readExifInfo. The width and height are the stored JPEG dimensions,
     * before any orientation is applied.
     */
    public static class ExifInfo {
        public final int orientation;
        public final int width;
        public final int height;

        public ExifInfo(int orientation, int width, int height) {
            this.orientation = orientation;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            // Formats as width x height, then the orientation, for example 4000x3000,1.
            return String.format("%dx%d,%d", width, height, orientation);
        }
    }

    /**
     * Consumes the stream. A missing orientation falls back to ORIENTATION_NORMAL. If the JPEG
     * directory is absent, next() throws NoSuchElementException, which is not declared.
     */
    public static ExifInfo readExifInfo(InputStream stream) throws IOException, MetadataException,
            ImageProcessingException
    {
        // Callers pass a fresh ByteArrayInputStream, so their byte array can still be decoded
        // after the metadata read.
        Metadata metadata = ImageMetadataReader.readMetadata(stream);
        java.util.Iterator<?> exifIt = metadata.getDirectoriesOfType(com.drew.metadata.exif.ExifIFD0Directory.class).iterator();
        com.drew.metadata.Directory exifIFD0Directory = exifIt.hasNext() ? (com.drew.metadata.Directory) exifIt.next() : null;
        com.drew.metadata.jpeg.JpegDirectory directory = (com.drew.metadata.jpeg.JpegDirectory) metadata.getDirectoriesOfType(com.drew.metadata.jpeg.JpegDirectory.class).iterator().next();
        int orientation;
        try {
            // If the orientation tag exists but cannot be read as an int, the orientation also
            // falls back to normal, with a warning logged instead of a failure.
            orientation = exifIFD0Directory != null ? exifIFD0Directory.getInt(274) : ExifInterface.ORIENTATION_NORMAL;
        } catch (MetadataException e) {
            Log.w("craft", "Could not get orientation ");
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        int width = directory.getImageWidth();
        int height = directory.getImageHeight();
        return new ExifInfo(orientation, width, height);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale, boolean recycleOriginal) {
        // Each side is rounded, so 1001x600 at scale 0.5 gives 501x300.
        int scaledWidth = Math.round(bitmap.getWidth() * scale);
        int scaledHeight = Math.round(bitmap.getHeight() * scale);
        if (scaledWidth == bitmap.getWidth() && scaledHeight == bitmap.getHeight()) {
            // If rounding leaves the size unchanged, the same instance comes back and is not
            // recycled.
            return bitmap;
        }

        Bitmap resultBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        // With true, the caller must not use the original afterward.
        if (recycleOriginal) {
            bitmap.recycle();
        }
        return resultBitmap;
    }

    /**
     * Fills only the size and type fields without allocating pixels. outWidth and outHeight are -1
     * when the file cannot be decoded.
     */
    public static BitmapFactory.Options decodeBounds(File file) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);

        return bmOptions;
    }


}
