package com.garralix.android.util;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

/**
 * Helpers for the camera's GPUImage adjustment filters.
 */
public class FilterTools {

    /**
     * Maps a seek bar percentage (0 to 100) onto the adjustable value of the camera's filters.
     * Other filters cannot be adjusted.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        public boolean canAdjust() {
            return filter instanceof GPUImageBrightnessFilter
                    || filter instanceof GPUImageContrastFilter
                    || filter instanceof GPUImageSharpenFilter
                    || filter instanceof GPUImageVignetteFilter;
        }

        /**
         * Brightness runs from -1 to 1, contrast from 0 to 2, sharpness from -4 to 4, and the
         * vignette start from 0 to 1. For example 40 gives a brightness of -0.2.
         */
        public void adjust(int percentage) {
            if (filter instanceof GPUImageBrightnessFilter) {
                ((GPUImageBrightnessFilter) filter).setBrightness(range(percentage, -1.0f, 1.0f));
            } else if (filter instanceof GPUImageContrastFilter) {
                ((GPUImageContrastFilter) filter).setContrast(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageSharpenFilter) {
                ((GPUImageSharpenFilter) filter).setSharpness(range(percentage, -4.0f, 4.0f));
            } else if (filter instanceof GPUImageVignetteFilter) {
                ((GPUImageVignetteFilter) filter).setVignetteStart(range(percentage, 0.0f, 1.0f));
            }
        }

        private static float range(int percentage, float start, float end) {
            return (end - start) * percentage / 100.0f + start;
        }
    }
}
