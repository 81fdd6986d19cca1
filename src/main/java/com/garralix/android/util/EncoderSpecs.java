/*
 * Works out, from a camera's preview formats and source size, the sizes, crop offset and byte
 * counts used to feed camera frames to a video encoder, and converts frames to match. createSpecs
 * picks the destination size and the preview format (NV21 or YV12) and hands them to the
 * constructor, which derives targetSize, outSize, finalSize, the frame byte counts and cropX.
 * Callers then set colorFormat with setColorFormat, and optionally the quality with setQuality,
 * before calling writeConverted and convertScaled. Both branch on colorFormat, and convertScaled
 * also passes qualityLevel to the native converter.
 */
package com.garralix.android.util;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.garralix.android.common.AppConstants;
import com.garralix.android.lib.camera.util.YUVNativeColorConverter;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encoder specifications based on source image size and target size
 * After the object has been created, several utility methods can be used to access a few different values depending on rawCopy value.<br/>
 * - writeConverted(byte[], ByteBuffer, ByteBuffer)<br/>
 * - convertScaled(ByteBuffer inBuffer, byte[] rotationBuffer, ByteBuffer outBuffer)<br/>
 * <p/>
 * <p/>
 * The main facts to know about the specs:<br/>
 * <li>Camera image and target image both require the same alignment. How much they must be aligned depends on the encoder.</li>
 * <p/>
 * <p/>
 * Rules to follow when something is not working:<br/>
 * Maybe one of these three axi isn't set:<br/>
 * - source orientation<br/>
 * - source image size<br/>
 * - target image size<br/>
 */
public class EncoderSpecs {

    /**
     * createSpecs keeps this true only for a source of exactly AppConstants.maxWidth ×
     * AppConstants.defaultHeight. When it is true, the constructor skips alignment, writeConverted
     * copies YV12 frames unchanged and convertScaled rescales from YV12.
     */
    public boolean rawCopy = false;

    public ViewUtils.Size srcSize;      // camera image size
    public ViewUtils.Size targetSize;   // same as srcSize if no resize is required, or same as outSize

    public ViewUtils.Size outSize;      // same as targetSize if no resize is required, or same as finalSize
    public ViewUtils.Size finalSize;    // output size, copied from outSize
    public int format;                  // source format
    public int colorFormat;             // dest format
    public int srcFrameBytes;           // bytes in source yuv frame

    public int targetFrameBytes;        // bytes in target frame
    public int outFrameBytes;           // bytes in output frame
    public int cropX;                   // crop x, if camera will be cropping for us, this is value
    public int cropY;                   // crop y, if camera will be cropping for us, this is value

    public int orientation;             // camera image orientation

    /**
     * Set by the constructor when the output size differs from the source but equals the destSize
     * argument, both compared with ViewUtils.isSameSize.
     */
    boolean needsRescale;               // true if an android scaling operation is needed

    /**
     * Throws when the camera offers neither usable format. With rawCopy only YV12 qualifies, so a
     * raw copy on a camera that lists only NV21 also throws.
     */
    public static EncoderSpecs createSpecs(Camera.Parameters p, int srcWidth, int srcHeight, int orientation, boolean rawCopy) {
        // Any other source size silently drops the raw-copy request.
        if (!(rawCopy && srcWidth == AppConstants.maxWidth && srcHeight == AppConstants.defaultHeight)) {
            rawCopy = false;
        }

        ViewUtils.Size destSize;
        float aspect = (float) srcWidth / (float) srcHeight;
        // Raw copies, and sources matching 4:3 to 2 digits by AppTextUtils.equalsToDigits in
        // orientation 0 or 360, keep the full source size. Anything else gets a full-height crop
        // with width height × 3/4, e.g. a 720-high source gives 540 × 720.
        if (rawCopy || (AppTextUtils.equalsToDigits((float) 4 / (float) 3, aspect, 2) && (orientation == 0 || orientation == 360))) {
            destSize = new ViewUtils.Size("crop-dest-4-3", srcWidth, srcHeight);
        } else {
            destSize = new ViewUtils.Size("crop", (int) (srcHeight / ((float) 4 / (float) 3)), srcHeight);
        }

        int format;
        // Index 0 is the YV12 flag and index 1 the NV21 flag, as set by getSupportedFormatFlags.
        boolean[] formatFlags = getSupportedFormatFlags(p);
        boolean NV21 = formatFlags[1];
        boolean YV12 = formatFlags[0];

        // honor height
        if (destSize.height != srcHeight) {
            destSize.height = srcHeight;
            destSize.width = Math.round(srcHeight / ((float) 4 / (float) 3));
        }

        // NV21 wins whenever it is supported and no raw copy is wanted; YV12 is the fallback and
        // the only format used for raw copies.
        if (NV21 && !rawCopy) {
            format = ImageFormat.NV21;
            return new EncoderSpecs(srcWidth, srcHeight, destSize, format, orientation, rawCopy);
        }

        if (YV12) {
            format = ImageFormat.YV12;
            return new EncoderSpecs(srcWidth, srcHeight, destSize, format, orientation, rawCopy);
        }

        throw new RuntimeException("Error creating EncoderSpecs - format or size not supported srcWidth[" + srcWidth + "] srcHeight[" + srcHeight + "] " + destSize + " orientation[" + orientation + "]");
    }


    /**
     * srcSize is the camera frame, targetSize the crop taken from it, and outSize the frame handed
     * on after capping to AppConstants limits and alignment, with finalSize pointing at that
     * outSize. outSize is capped before it is aligned, and targetSize may be replaced by the
     * aligned outSize, so the byte counts and cropX have to be computed after both steps.
     */
    public EncoderSpecs(int srcWidth, int srcHeight, ViewUtils.Size destSize, int format, int orientation, boolean rawCopy) {
        this.rawCopy = rawCopy;
        this.srcSize = new ViewUtils.Size("src", srcWidth, srcHeight);
        this.targetSize = destSize;

        boolean isLandscape = orientation == 0 || orientation == 360;
        this.sameSize = (srcSize.width == targetSize.width) && (srcSize.height == targetSize.height);
        // Each flag is true when the AppConstants limit exceeds the source along that axis, so
        // maxW and maxH work out to the smaller of the limit and the source dimension.
        boolean horizontalScaleNeedsDown = AppConstants.maxWidth > srcSize.width;
        boolean verticalScaleNeedsDown = AppConstants.defaultHeight > srcSize.height;

        int maxW = horizontalScaleNeedsDown ? srcSize.width : AppConstants.maxWidth;
        int maxH = verticalScaleNeedsDown ? srcSize.height : AppConstants.defaultHeight;

        // With no crop and the source inside both limits, the output is the target itself;
        // otherwise it is the capped box, with the two limits swapped when the orientation is not
        // 0 or 360.
        if (sameSize && horizontalScaleNeedsDown && verticalScaleNeedsDown) {
            outSize = targetSize;
        } else {
            if (!isLandscape) outSize = new ViewUtils.Size("outsize", maxH, maxW);
            else outSize = new ViewUtils.Size("outsize", maxW, maxH);
        }

        // A target that fits inside the box is used as-is, so outSize is never larger than a
        // target that is already small enough.
        if (targetSize.width <= outSize.width && targetSize.height <= outSize.height) {
            outSize = targetSize;
        }


        if (!rawCopy) {
            int align = VideoEncoderFromBuffer.getWidthAlignment();
            int originalWidth = outSize.width;
            int originalHeight = outSize.height;

            outSize = alignedSize("destSize", outSize.width, outSize.height, align);

            // When alignment widened only the width and the target matched the pre-alignment
            // output, the target takes the aligned size too, provided the source is wide enough;
            // the crop and the encoded frame then have the same width.
            if ((outSize.width != originalWidth) && (outSize.height == originalHeight)) {

                if ((targetSize.width == originalWidth) && (targetSize.height == outSize.height)) {
                    if (outSize.width <= this.srcSize.width) {
                        targetSize = outSize;
                    }
                }

            }
        }

        finalSize = outSize;


        this.orientation = orientation;
        this.format = format;

        double aspect;
        // Each byte count is width × height × bits per pixel / 8; NV21 and YV12 use 12 bits per
        // pixel, so a 640×480 frame takes 460,800 bytes.
        aspect = srcWidth * srcHeight * (ImageFormat.getBitsPerPixel(format) / 8.0);
        srcFrameBytes = (int) (aspect);

        aspect = targetSize.height * targetSize.width * (ImageFormat.getBitsPerPixel(format) / 8.0);
        targetFrameBytes = (int) (aspect);

        aspect = outSize.height * outSize.width * (ImageFormat.getBitsPerPixel(format) / 8.0);
        outFrameBytes = (int) (aspect);

        cropX = 0;
        cropY = 0;


        // Only orientations 90 and 270 with a real crop get an offset, which centres the target
        // horizontally in the source: a 1280-wide source and a 540-wide target give cropX = 370.
        // cropY stays 0.
        if (!sameSize && (orientation == 90 || orientation == 270)) {
            // the crop operation is only valid for this orientations
            switch (orientation) {
                case 90:
                case 270:
                    cropX = (srcSize.width - targetSize.width) / 2;
                    break;
                case 0:
                case 180:
                default:
                    break;
            }
        }


        // Compares against the destSize argument, not targetSize, which the alignment step may
        // have replaced.
        needsRescale = (!ViewUtils.isSameSize(srcSize, outSize) && ViewUtils.isSameSize(outSize, destSize)) ? true : false;

    }

    /**
     * Call this before writeConverted or convertScaled; both choose their path from colorFormat,
     * which starts at 0.
     */
    public void setColorFormat(int rgba) {
        colorFormat = rgba;
    }

    public int getFormat() {
        return format;
    }

    /**
     * NV21 frames are cropped at cropX/cropY to targetSize and converted natively, with the last
     * flag asking for semi-planar output. Other color formats fall back to a Java conversion into
     * dstBuf's backing array, so dstBuf must be array-backed.
     */
    public void writeConverted(byte[] srcbuffer, ByteBuffer dstBuf, ByteBuffer dstTmpBuf) {
        if (format == ImageFormat.NV21) {
            if (YuvConverter.isPlanarFormat(colorFormat)) {
                YUVNativeColorConverter.NV21ConvertCrop(false, srcbuffer, srcSize.width, srcSize.height, dstBuf, cropX, cropY, targetSize.width, targetSize.height, false);
            } else if(YuvConverter.isSemiPlanarFormat(colorFormat)) {
                YUVNativeColorConverter.NV21ConvertCrop(false, srcbuffer, srcSize.width, srcSize.height, dstBuf, cropX, cropY, targetSize.width, targetSize.height, true);
            } else {
                // manual Java convert
                byte[] convertSrc = srcbuffer;
                byte[] convertDest = dstBuf.array();
                YuvConverter.convertNv12ToNv21(convertSrc,convertDest, targetSize.width, targetSize.height);
            }
        } else if (format == ImageFormat.YV12) {
            // do color conversion if needed
            if (rawCopy) {
                dstBuf.put(srcbuffer);
            } else {
                // Non-raw YV12 output goes to dstTmpBuf; every other path in this method writes to
                // dstBuf.
                if (YuvConverter.isSemiPlanarFormat(colorFormat)) {
                    YUVNativeColorConverter.YV12toYUV420PackedSemiPlanar(srcbuffer, dstTmpBuf, outSize.width, outSize.height);
                } else if (YuvConverter.isPlanarFormat(colorFormat)) {
                    // YV12 holds V before U; the planar encoder takes U before V.
                    int frameSize = outSize.width * outSize.height;
                    int quarter = outSize.width / 2 * outSize.height / 2;
                    // For 640×480, frameSize is 307,200 and quarter 76,800: the Y plane is copied
                    // first, then the 76,800 bytes starting at 384,000, then those starting at
                    // 307,200.
                    dstTmpBuf.put(srcbuffer, 0, frameSize);
                    dstTmpBuf.put(srcbuffer, frameSize + quarter, quarter);
                    dstTmpBuf.put(srcbuffer, frameSize, quarter);
                } else {
                    byte[] convertSrc = srcbuffer;
                    byte[] convertDest = dstTmpBuf.array();
                    YuvConverter.convertI420ToNv21(convertSrc,convertDest, outSize.width, outSize.height);
                }
            }
        } else {
            // Any other source format is copied unchanged.
            dstBuf.put(srcbuffer);
        }
    }

    /**
     * Handed to the native NV21 scaler in convertScaled; setQuality makes it 3 for "high" and 1
     * otherwise.
     */
    private int qualityLevel = 1;
    private String quality;

    /**
     * Default until setQuality is called: 1,638,400.
     */
    public int bitrate = 1600 * 1024;

    /**
     * Scales a frame from targetSize to outSize. Raw YV12 frames are rescaled with U and V swapped
     * when the encoder wants semi-planar input; NV21 frames are scaled and converted with
     * rotationBuffer and qualityLevel, and unsupported color formats throw. Non-raw YV12 frames
     * are left alone, and outBuffer is returned in every case.
     */
    public ByteBuffer convertScaled(ByteBuffer inBuffer, byte[] rotationBuffer, ByteBuffer outBuffer) {

        // rescale input frame only if necessary
        if (rawCopy && format == ImageFormat.YV12) {
            boolean swapUV = YuvConverter.isSemiPlanarFormat(colorFormat);
            YUVNativeColorConverter.YV12toYUV420(false, inBuffer, targetSize.width, targetSize.height, outBuffer, outSize.width, outSize.height, swapUV);
        } else if (format == ImageFormat.NV21) {
            // convert and rescale
            if (YuvConverter.isPlanarFormat(colorFormat)) {
                YUVNativeColorConverter.NV21ConvertScaleAndConvert(false, inBuffer, targetSize.width, targetSize.height, rotationBuffer, outBuffer, outSize.width, outSize.height, false, qualityLevel);
            } else if (YuvConverter.isSemiPlanarFormat(colorFormat)) {
                YUVNativeColorConverter.NV21ConvertScaleAndConvert(false, inBuffer, targetSize.width, targetSize.height, rotationBuffer, outBuffer, outSize.width, outSize.height, true, qualityLevel);
            } else {
                throw new RuntimeException("Can't process YUV format:" + colorFormat);
            }
        }
        return outBuffer;
    }


    /**
     * A null entry ends the scan, so formats listed after it are ignored; formats other than YV12
     * and NV21 are skipped.
     */
    public static boolean[] getSupportedFormatFlags(Camera.Parameters params) {

        boolean[] ret = new boolean[2];
        int index = 0;
        boolean NV21 = false;
        boolean YV12 = false;

        List<Integer> formats = params.getSupportedPreviewFormats();
        for (Integer i : formats) {
            if (i == null) {
                break;
            }
            switch (i.intValue()) {
                case ImageFormat.UNKNOWN: // default value
                case ImageFormat.RGB_565:
                case ImageFormat.JPEG:
                case ImageFormat.YUY2:
                case ImageFormat.YUV_420_888:
                default:
                    break;
                case ImageFormat.YV12:
                    YV12 = true;
                    index = 0;
                    ret[index] = YV12;
                    break;
                case ImageFormat.NV16:
                    break;
                case ImageFormat.NV21:
                    NV21 = true;
                    index = 1;
                    ret[index] = NV21;
                    break;
            }
        }

        return ret;
    }

    /**
     * Rounds width and height up to the next multiple of align and leaves exact multiples alone:
     * with align 16, 1080 × 720 becomes 1088 × 720, since 1080 % 16 is 8 and 720 % 16 is 0. align
     * must not be 0.
     */
    public static ViewUtils.Size alignedSize(String fmt, int width, int height, int align) {

        int heightFix, widthFix;
        heightFix = Math.round(height % align);
        widthFix = Math.round(width % align);

        if (heightFix > 0) {
            heightFix = align - heightFix;
        }
        if (widthFix > 0) {
            widthFix = align - widthFix;
        }

        ViewUtils.Size modified = new ViewUtils.Size(fmt, width + widthFix, height + heightFix);
        return modified;

    }


    /**
     * True when the target equals the source in both dimensions; it decides whether outSize may be
     * the target itself and whether a crop offset is computed.
     */
    private boolean sameSize;

    public String getQuality() {
        return quality;
    }

    /**
     * Recomputes bitrate from outSize, replacing any earlier value.
     */
    public void setQuality(String quality) {
        this.quality = quality;
        if ("high".equals(quality)) {
            qualityLevel = 3;
        } else {
            qualityLevel = 1;
        }
        // For 640×480: 307,200 × 3 × 8 × 30 / 135 = 1,638,400. "low" halves that to 819,200,
        // "high" or "hd" triples it to 4,915,200, and any other string keeps the base value.
        this.bitrate = outSize.width * outSize.height * 3 * 8 * 30 / 135;
        if ("low".equals(quality)) {
            this.bitrate = (int) (bitrate * 0.5);
        } else if ("high".equals(quality) || "hd".equals(quality)) {
            bitrate *= 3;
        }
    }
}
