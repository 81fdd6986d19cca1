/*
 * Forwards native ByteBuffer allocation and release to YUVNativeColorConverter, adding no checks
 * of its own.
 */
package com.garralix.android.util;

import com.garralix.android.lib.camera.util.YUVNativeColorConverter;

import java.nio.ByteBuffer;

public class NativeBufferUtils {

    public static void freeNativeBuffer(ByteBuffer byteBuffer) {
        YUVNativeColorConverter.deallocNative(byteBuffer);
    }

    public static ByteBuffer allocNativeBuffer(int size) {
        return YUVNativeColorConverter.allocNative(size);
    }
}
