/*
 * Declares static native methods that take frame data as byte arrays and ByteBuffers, together
 * with sizes, crop values and flags, plus allocNative and deallocNative, which return and take a
 * ByteBuffer. All are implemented in the craft-library shared library that the static initializer
 * loads. The Java side keeps no state and passes every argument straight to native code.
 */
package com.garralix.android.lib.camera.util;

import java.nio.ByteBuffer;

public class YUVNativeColorConverter {
    static {
        // This runs once, when the class is first initialized. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError, class initialization fails, and every
        // later use of the class fails too.
        System.loadLibrary("craft-library");
    }

    public static native void NV21ConvertScaleAndConvert(
            boolean trackCameraPosition,
            ByteBuffer srcNV21Y,
            int rotationDegree,
            int isFrontCam,
            byte[] dstYUV420,
            ByteBuffer nativeBufYUV,
            int dstWidth,
            int dstHeight,
            boolean toYV12,
            int flip);

    public static native void NV21ConvertCrop(boolean useYV12,
            byte[] NV21,
            int srcWidth,
            int srcHeight,
            ByteBuffer nativeBufYUV,
            int cropLeft,
            int cropTop,
            int cropWidth,
            int cropHeight,
            boolean squareCrop);

    public static native void YV12toYUV420PackedSemiPlanar(
            final byte[] input,
            final ByteBuffer output,
            final int width,
            final int height);

    public static native void YV12toYUV420(
            boolean trackCameraPosition,
            final ByteBuffer input,
            final int width,
            final int height,
            final ByteBuffer output,
            final int dstWidth,
            final int dstHeight,
            boolean flip);

    public static native ByteBuffer allocNative(int size);
    public static native void deallocNative(ByteBuffer buffer);
}
