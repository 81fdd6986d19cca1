package com.garralix.android.util.videotexture;

import com.garralix.android.fragments.VideoEditorFragment;

import java.nio.FloatBuffer;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.json.JSONObject;

/**
 * One image texture laid over a clip of the video editor's output: the texture, its filters and
 * their automations, and the geometry it is drawn with.
 */
public class TextureSlot {
    /**
     * The texture's entry in the config's "textures" list.
     */
    public JSONObject config;
    /**
     * Index of the clip the texture shows on.
     */
    public int clipIndex;
    /**
     * Texture size from the config.
     */
    public int width;
    public int height;
    /**
     * The asset whose image is loaded into the texture.
     */
    public VideoEditorFragment.AssetEntry asset;
    /**
     * GL texture name of the image; 0 or -1 while none is loaded.
     */
    public int textureId;
    /**
     * Filters by shader id, and the group built from them that draws the texture.
     */
    public HashMap<String, GPUImageFilter> filters;
    public GPUImageFilter filter;
    /**
     * Automations of the filters; null when the texture has none.
     */
    public VideoTextureRenderer.ShaderClip[] clips;
    /**
     * Vertex and texture coordinates the texture is drawn with.
     */
    public FloatBuffer buffer;
    public FloatBuffer coords;
}
