package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.garralix.android.fragments.VideoEditorFragment;
import com.garralix.android.util.videotexture.TextureSlot;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GL helpers of the video renderer: the full-screen quad, its texture coordinates, texture slot
 * buffers and textures, copy-target textures, and theme filter groups.
 */
public class VideoGlUtils {

    /**
     * Full-screen quad as a triangle strip: bottom left, bottom right, top left, top right.
     */
    public static final float[] QUAD_VERTICES = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Texture coordinates that map texture row 0 to the bottom of the quad, as GL stores a
     * framebuffer copy.
     */
    public static final float[] QUAD_TEXTURE_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    // Allocated size of each copy-target texture, as width << 32 | height.
    private static final Map<Integer, Long> textureSizes = new HashMap<>();

    /**
     * A new buffer holding the texture coordinates QUAD_TEXTURE_COORDS, for drawing a slot texture.
     */
    public static FloatBuffer newTextureCoordsBuffer() {
        return toBuffer(null, QUAD_TEXTURE_COORDS);
    }

    /**
     * Vertex buffer placing a texture slot in an output of outputWidth x outputHeight: the slot
     * is slot.width x slot.height pixels (the whole output when not set), its top left corner at
     * the config's "x" and "y" (centred when not set). The frame being drawn is upside down until
     * the renderer's last pass, so the slot's top edge goes to the lower y. The buffer passed in
     * is refilled when it is big enough.
     */
    public static FloatBuffer slotVertexBuffer(FloatBuffer buffer, TextureSlot slot, int outputWidth, int outputHeight) {
        if (outputWidth <= 0 || outputHeight <= 0) {
            return toBuffer(buffer, QUAD_VERTICES);
        }
        float width = slot.width > 0 ? slot.width : outputWidth;
        float height = slot.height > 0 ? slot.height : outputHeight;
        JSONObject config = slot.config;
        float x = config != null && config.has("x") ? (float) config.optDouble("x", 0) : (outputWidth - width) / 2f;
        float y = config != null && config.has("y") ? (float) config.optDouble("y", 0) : (outputHeight - height) / 2f;

        float left = x / outputWidth * 2f - 1f;
        float right = (x + width) / outputWidth * 2f - 1f;
        float top = y / outputHeight * 2f - 1f;
        float bottom = (y + height) / outputHeight * 2f - 1f;
        return toBuffer(buffer, new float[]{
                left, top,
                right, top,
                left, bottom,
                right, bottom,
        });
    }

    private static FloatBuffer toBuffer(FloatBuffer buffer, float[] values) {
        if (buffer == null || buffer.capacity() < values.length) {
            buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        buffer.clear();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Uploads the image into the slot's texture, creating the texture on first use.
     */
    public static void uploadSlotTexture(TextureSlot slot, Bitmap image) {
        if (image == null || image.isRecycled()) {
            return;
        }
        int current = slot.textureId > 0 ? slot.textureId : OpenGlUtils.NO_TEXTURE;
        slot.textureId = OpenGlUtils.loadTexture(image, current, false);
    }

    /**
     * Binds a GL_TEXTURE_2D of width x height, creating it when textureId is -1 and reallocating
     * it when its size changed, so a framebuffer copy can be taken into it. data, when given,
     * fills the texture (RGBA bytes). Returns the texture id.
     */
    public static int bindCopyTexture(Buffer data, int width, int height, int textureId) {
        long size = ((long) width << 32) | (height & 0xffffffffL);
        if (textureId == OpenGlUtils.NO_TEXTURE || textureId == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            Long allocated = textureSizes.get(textureId);
            if (allocated == null || allocated != size) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
            } else if (data != null) {
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
            }
        }
        textureSizes.put(textureId, size);
        return textureId;
    }

    /**
     * The filter group of a theme: one filter per config, in order. Null when there are none.
     */
    public static NonEmptyFilterGroup themeFilterGroup(JSONArray filterConfigs, HashMap<String, VideoEditorFragment.AssetEntry> assets) {
        if (filterConfigs == null) {
            return null;
        }
        List<GPUImageFilter> filters = new ArrayList<>();
        for (int i = 0; i < filterConfigs.length(); i++) {
            JSONObject config = filterConfigs.optJSONObject(i);
            if (config != null) {
                filters.add(JsonShaderFilter.fromConfig(config, assets));
            }
        }
        return filters.isEmpty() ? null : new NonEmptyFilterGroup(filters);
    }
}
