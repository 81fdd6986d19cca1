package com.garralix.android.util.videotexture;

import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.JsonShaderFilter;

/**
 * Applies the automations of the playing clip to their filters. Times are milliseconds within the
 * clip: offset is where the previous frame was and time where this frame is, so an automation
 * whose start or end falls in (offset, time] is crossed by this frame.
 */
public class AutomationApplier {

    public static void apply(int clipIndex, long offset, long time, boolean clipChanged,
                             HashMap<String, GPUImageFilter> filters, VideoTextureRenderer.ShaderClip[] clips) {
        apply(clipIndex, offset, time, clipChanged, filters, clips, false);
    }

    /**
     * Only automations of clipIndex whose shader has a filter in filters are applied. Fixed
     * parameters are set when their automation starts (or on a clip change once it has started);
     * with always they are set again on every frame of the automation. Range changes are eased
     * from start to end across the automation's duration, set to their end when the automation
     * ends within this frame, and to their start on a clip change before the automation begins.
     */
    public static void apply(int clipIndex, long offset, long time, boolean clipChanged,
                             HashMap<String, GPUImageFilter> filters, VideoTextureRenderer.ShaderClip[] clips,
                             boolean always) {
        if (filters == null || clips == null) {
            return;
        }
        for (VideoTextureRenderer.ShaderClip clip : clips) {
            if (clip == null || clip.clipIndex != clipIndex) {
                continue;
            }
            GPUImageFilter target = filters.get(clip.shaderId);
            if (!(target instanceof JsonShaderFilter)) {
                continue;
            }
            JsonShaderFilter filter = (JsonShaderFilter) target;
            boolean active = time >= clip.startTime && time <= clip.endTime;
            boolean started = clip.startTime > offset && clip.startTime <= time;
            boolean ended = clip.endTime > offset && clip.endTime <= time;

            if (clip.parameters != null) {
                boolean set = always ? active : (started || (clipChanged && time >= clip.startTime));
                if (set) {
                    for (VideoTextureRenderer.ParamKeyframe keyframe : clip.parameters) {
                        keyframe.applyKeyframe(clip.startTime, time, 1f, filter, false);
                    }
                }
            }

            if (clip.rangeChanges != null) {
                float progress = -1f;
                if (active) {
                    progress = clip.duration > 0 ? (time - clip.startTime) / (float) clip.duration : 1f;
                } else if (ended) {
                    progress = 1f;
                } else if (clipChanged && time < clip.startTime) {
                    progress = 0f;
                }
                if (progress >= 0f) {
                    progress = Math.max(0f, Math.min(1f, progress));
                    for (VideoTextureRenderer.ParamKeyframe keyframe : clip.rangeChanges) {
                        keyframe.applyKeyframe(clip.startTime, time, progress, filter, true);
                    }
                }
            }
        }
    }
}
