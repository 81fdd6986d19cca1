/*
 * Converts raw YUV 4:2:0 frame buffers to NV21 layout and sorts codec color format ids into planar
 * or semi-planar.
 */
package com.garralix.android.util;

public class YuvConverter {

	public static void convertNv12ToNv21(byte[] nv12, byte[] nv21, int width, int height) {
		int frameSize = width * height;
		System.arraycopy(nv12, 0, nv21, 0, frameSize);
		// After the copied luma plane, swaps the bytes in each pair of interleaved chroma, so U,V
		// becomes V,U.
		for (int i = frameSize; i < nv12.length; i+=2){
			nv21[i] = nv12[i+1];
			nv21[i+1] = nv12[i];
		}
	}

	public static void convertI420ToNv21(byte[] i420, byte[] nv21, int width, int height) {
		int frameSize = width * height;
		// Each chroma plane holds a quarter of the pixel count, so a 4x2 frame gives 2 bytes per
		// plane.
		int quarter = width/2*height/2;

		for (int i = 0; i < frameSize; i++){
			nv21[i] = i420[i];
		}

		// V samples, which come after U in I420, go to the even chroma slots and U samples to the
		// odd ones, giving NV21's V,U order.
		for (int i = 0; i < quarter; i++){
			nv21[2*i+frameSize] = i420[i + frameSize + quarter];
		}

		for (int i = 0; i < quarter; i++){
			nv21[2*i+1+frameSize] = i420[i + frameSize];
		}
	}

	// MediaCodec semi-planar YUV 4:2:0 color formats
	public static boolean isSemiPlanarFormat(int format) {
		return (format == 21 || format == 39 || format == 2130706688);
	}

	// MediaCodec planar YUV 4:2:0 color formats
	public static boolean isPlanarFormat(int format) {
		return (format == 19 || format == 20);
	}

}
