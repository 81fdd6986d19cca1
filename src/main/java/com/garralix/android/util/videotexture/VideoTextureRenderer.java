/*
 * Renders decoded video frames that arrive through a SurfaceTexture and layers shader effects from
 * a JSON config over them. parseConfig turns the config into filter objects, per-clip automations
 * and image texture slots without touching GL, and the GL-side rebuild is queued as a task that
 * runs on the render thread at a later drawn frame. drawFrame returns at once unless
 * onFrameAvailable has flagged a new frame. Otherwise it draws the external video texture and
 * copies it into a 2D texture, then runs the compatible filter group, the current clip's texture
 * slots and the automation group, with AutomationApplier driving parameters from playback time.
 * ParamKeyframe parses keyframed parameter values and easing and writes them into shader filters.
 * Two monitors guard shared state: this object guards the frame flag, and lock guards
 * config-derived state and the task queue.
 */
package com.garralix.android.util.videotexture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.fragments.VideoEditorFragment;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.RawResourceReader;
import com.garralix.android.util.media.PlaybackClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.TransformFilter;
import jp.co.cyberagent.android.gpuimage.JsonShaderFilter;
import jp.co.cyberagent.android.gpuimage.TransformedFragmentFilter;
import jp.co.cyberagent.android.gpuimage.VideoGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GlRenderer supplies width, height, startRendering and the drawFrame, initGl and releaseGl hooks
 * this class fills in; this object also registers itself as its SurfaceTexture's frame listener.
 */
public class VideoTextureRenderer extends GlRenderer implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Shader sources are read from raw resources once, when the class is loaded.
     */
    private static final String amaroShader = RawResourceReader.readRawResource(R.raw.amaro_filter_shader);
    private static final String bloomShader = RawResourceReader.readRawResource(R.raw.bloom_shader);
    private static final String sepiaShader = RawResourceReader.readRawResource(R.raw.sepia_shader);

    /**
     * Presentation timestamp, in microseconds, of the last frame drawn; 0 means no frame has been
     * drawn yet, so the first frame gets a time delta of 0.
     */
    long lastFrameTime;

    private int vertexShader;
    private int fragmentShader;

    private int program;
    /**
     * Set by onFrameAvailable and cleared by drawFrame after updateTexImage; both read and write
     * it only while holding this object's monitor.
     */
    private boolean frameAvailable = false;

    private Context context;
    /**
     * Number of entries in the config's clips array; drawFrame maps the clock's clip index into
     * 0..clipCount-1 with it and skips the clip logic while it is 0.
     */
    int clipCount;
    /**
     * True on a frame whose currentClip differs from the previous frame's, and passed to every
     * AutomationApplier call of that frame.
     */
    boolean clipChanged;

    private float[] transformMatrix;

    JSONObject config;
    JSONArray clips;

    /**
     * Size last given to resize; refreshCoordinates scales the quad with it.
     */
    private int viewWidth;
    private int viewHeight;

    private SurfaceReadyListener surfaceListener;

    FrameAvailableListener frameListener;

    /**
     * Created in initTexture around textureIds[0]; the producer writes frames into it and
     * updateTexImage latches the newest one into the texture.
     */
    private SurfaceTexture surfaceTexture;

    /**
     * Holds the single external OES texture name generated in initTexture and bound for every
     * video draw.
     */
    private int[] textureIds = new int[1];

    /**
     * Quad positions for the video pass and the filter group; refreshCoordinates overwrites them
     * on resize and on each config rebuild.
     */
    private FloatBuffer vertexCoords;

    private FloatBuffer textureCoords;

    private ShortBuffer drawOrderBuffer;

    /**
     * Index order for two triangles that share vertices 0 and 2 and together cover the quad.
     */
    private static short drawOrder[] = {0, 1, 2, 0, 2, 3};

    private boolean sizeChanged = false;

    float startOffset = 0;


    /**
     * Built filters keyed by filter id, holding only those whose config sets androidCompatible;
     * they make up filterGroup.
     */
    HashMap<String, GPUImageFilter> compatibleFilters = new HashMap<>();
    /**
     * One disabled JsonShaderFilter per compatible filter id used by a clip's top-level
     * automations; they make up automationGroup.
     */
    HashMap<String, GPUImageFilter> automationFilters = new HashMap<>();
    /**
     * Automations from each clip's videoTexture, applied to compatibleFilters in drawFrame.
     */
    ShaderClip[] videoAutomations;
    /**
     * Clip-level automations whose filter is androidCompatible, applied to automationFilters.
     */
    ShaderClip[] filterAutomations;
    /**
     * Image overlays from each clip's textures array whose asset was found in assets.
     */
    TextureSlot[] textureSlots;
    /**
     * Index of the clip on screen; -1 before the first frame, so the first clip counts as a
     * change.
     */
    int currentClip = -1;
    int[] tempIds = new int[1];
    /**
     * GL texture the video frame is copied into; -1 until bindCopyTexture first returns an id,
     * which is kept and passed back on later frames.
     */
    int filteredTextureId = -1;
    int[] frameBufferIds = new int[1];
    /**
     * Source of frame timestamps and of the current clip index; the clip logic in drawFrame is
     * skipped while it is null.
     */
    PlaybackClock clock;
    GPUImageFilter filterGroup;
    GPUImageFilter automationGroup;
    /**
     * Coordinates the automation group is drawn with in drawFrame's last pass.
     */
    FloatBuffer flippedVertexCoords;
    FloatBuffer flippedTextureCoords;
    /**
     * Texture holding the frame after the filter group and texture slots, used as the automation
     * group's input.
     */
    int outputTextureId;
    /**
     * Set by getFilterGroup; while it is true, drawFrame writes VideoGlUtils.QUAD_TEXTURE_COORDS into textureCoords before
     * each draw.
     */
    boolean needsCoordReset = false;



    /**
     * Raw JSON of every filter entry that built a filter, keyed by id; the automation steps of
     * parseConfig look up each shaderId here.
     */
    public HashMap<String, JSONObject> filterConfigs = new HashMap<>();
    /**
     * Rotation and flips that applyCoordinates turns into texture coordinates; a 90 or 270
     * rotation swaps the output width and height.
     */
    Rotation rotation = Rotation.NORMAL;
    boolean flipHorizontal = false;
    boolean flipVertical = false;
    private RenderCallback renderCallback;
    /**
     * Guards config-derived state and pendingTasks between the thread calling updateConfig or
     * resetAutomations and the render thread.
     */
    private Object lock = new Object();
    /**
     * GL work queued from any thread and run in order by drawFrame on the render thread, where a
     * GL context is current.
     */
    private LinkedList<Runnable> pendingTasks = new LinkedList<>();

    /**
     * One automation entry: a shader id, its time window and the keyframes it applies. endTime is
     * startTime plus duration, so startTime 1000 with duration 500 gives 1500. Missing keys
     * default to an empty shaderId and zero times, parameters or rangeChanges stay null when their
     * arrays are absent, and clipIndex records which clip of the config owns the entry.
     */
    public static class ShaderClip {
        long startTime;
        long endTime;
        long duration;
        String shaderId;
        boolean androidCompatible;
        List<ParamKeyframe> parameters;
        List<ParamKeyframe> rangeChanges;
        int clipIndex;

        public ShaderClip(JSONObject jsClip, int clipIndex) {
            shaderId = jsClip.optString("shaderId", "");
            startTime = jsClip.optLong("startTime", 0);
            duration = jsClip.optLong("duration", 0);
            endTime = (startTime + duration);
            this.clipIndex = clipIndex;
            JSONArray jsParams = jsClip.optJSONArray("parameters");
            if (jsParams != null) {
                // Plain keyframes, whose values are written as they are.
                parameters = ParamKeyframe.parseKeyframes(jsParams, false);
            }

            JSONArray jsRangeChanges = jsClip.optJSONArray("rangeChanges");
            if (jsRangeChanges != null) {
                // Range keyframes, which pair start and end values for applyKeyframe to
                // interpolate between.
                rangeChanges = ParamKeyframe.parseKeyframes(jsRangeChanges, true);
            }
        }
    }

    /**
     * Asset entries keyed by asset id; texture slots take their bitmaps from here, and filters
     * built from the config receive this map.
     */
    HashMap<String, VideoEditorFragment.AssetEntry> assets = new HashMap<>();
    /**
     * Milliseconds of presentation time summed since the current clip started; reset to 0 on a
     * clip change.
     */
    long accumulatedTime = 0;
    /**
     * Clip-relative time of the frame being drawn, computed in drawFrame.
     */
    long currentTime = 0;

    /**
     * Rebuilds every config-derived Java object from config without touching GL; GL objects are
     * made later by the task updateConfig queues. A null config leaves every field unchanged. The
     * config must hold a clips array, since its length is read directly.
     */
    private void parseConfig(JSONObject config) {
        if (config != null) {
            // Earlier results are dropped first so filters from a previous config do not carry
            // over into this one.
            compatibleFilters.clear();
            filterConfigs.clear();
            automationFilters.clear();
            videoAutomations = null;
            filterAutomations = null;
            textureSlots = null;
            this.config = config;
            clips = config.optJSONArray("clips");
            clipCount = clips.length();
            JSONArray jsFilters = config.optJSONArray("filters");
            if (jsFilters != null) {
                int count = jsFilters.length();
                JsonShaderFilter filter;
                // This first pass builds a filter per entry, so the clip pass below can look up
                // each automation's shaderId in filterConfigs.
                for (int i = 0; i < count; i++) {
                    JSONObject jsFilter = jsFilters.optJSONObject(i);
                    if (jsFilter != null) {
                        String id = jsFilter.optString("id");
                        String type = jsFilter.optString("type");
                        filter = null;
                        // A fragment entry gets its own code. A vertex entry with id "transform"
                        // becomes a TransformFilter, and any other vertex entry gets a pass-through fragment
                        // shader. Entries of other types build no filter and are left out of
                        // filterConfigs, so automations naming them are skipped below.
                        if (AppConstants.FRAGMENT_SHADER_KEY.equals(type)) {
                            filter = new JsonShaderFilter(jsFilter.optString("code"), jsFilter, assets);
                        } else if (AppConstants.VERTEX_SHADER_KEY.equals(type)) {
                            if ("transform".equals(id)) {
                                filter = new TransformFilter(jsFilter.optString("code"), jsFilter);
                            } else {
                                // Vertex-only filter: pair it with a pass-through fragment shader
                                filter = new JsonShaderFilter(jsFilter.optString("code"),
                                        "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}",
                                        jsFilter, assets);
                            }
                        }

                        // Only entries that built a filter are recorded, and only
                        // androidCompatible ones join compatibleFilters; a repeated id replaces
                        // the earlier entry.
                        if (filter != null) {
                            filterConfigs.put(id, jsFilter);
                            if (jsFilter.optBoolean("androidCompatible")) {
                                compatibleFilters.put(id, filter);
                            }
                        }
                    }
                }
            }


            // aList, sList and tList collect video automations, clip automations and texture slots
            // across all clips, in clip order.
            List<ShaderClip> aList = new ArrayList<>();
            List<ShaderClip> sList = new ArrayList<>();
            List<TextureSlot> tList = new ArrayList<>();
            int clipCount = this.clipCount;
            for (int i = 0; i < clipCount; i++) {
                JSONObject jsClip = clips.optJSONObject(i);
                if (jsClip != null) {
                    // These labels only scope each step's local variables; nothing breaks to them.
                    schemeAutomations:
                    {
                        JSONArray jsSchemeAutomations = jsClip.optJSONArray("automations");
                        if (jsSchemeAutomations != null) {
                            int clipAutomationCount = jsSchemeAutomations.length();
                            for (int j = 0; j < clipAutomationCount; j++) {
                                JSONObject jsAutomation = jsSchemeAutomations.optJSONObject(j);
                                // A new filter instance is built for each matching automation, so
                                // two automations on one shaderId leave only the last filter under
                                // that id in automationFilters.
                                ShaderClip clip = new ShaderClip(jsAutomation, i);
                                JSONObject jsFilterConfig = filterConfigs.get(clip.shaderId);
                                // Automations whose filter is unknown or not androidCompatible are
                                // dropped here.
                                if (jsFilterConfig != null && jsFilterConfig.optBoolean("androidCompatible")) {
                                    sList.add(clip);
                                    JsonShaderFilter filter = JsonShaderFilter.fromConfig(jsFilterConfig, assets);
                                    filter.setEnabled(false);
                                    automationFilters.put(jsFilterConfig.optString("id"), filter);
                                }
                            }
                        }
                    }
                    videoAutomations:
                    {
                        JSONObject jsVideoTexture = jsClip.optJSONObject("videoTexture");
                        // Every video automation is kept, whether or not its shader is known or
                        // compatible.
                        JSONArray jsVideoAutomations = jsVideoTexture.optJSONArray("automations");
                        if (jsVideoAutomations != null) {
                            int count = jsVideoAutomations.length();
                            for (int j = 0; j < count; j++) {
                                JSONObject jsAutomation = jsVideoAutomations.optJSONObject(j);
                                ShaderClip clip = new ShaderClip(jsAutomation, i);
                                aList.add(clip);
                            }
                        }
                    }
                    textureSlots:
                    {
                        JSONArray jsTextures = jsClip.optJSONArray("textures");
                        if (jsTextures != null) {
                            int count = jsTextures.length();
                            for (int j = 0; j < count; j++) {
                                JSONObject jsTexture = jsTextures.optJSONObject(j);
                                if (jsTexture != null) {
                                    String type = jsTexture.optString("type");
                                    // Only textures of type asset become slots; other types are
                                    // ignored.
                                    if ("asset".equals(type)) {
                                        TextureSlot slot = new TextureSlot();
                                        HashMap<String, GPUImageFilter> filters = new HashMap<>();
                                        JSONArray jsTextureAutomations = jsTexture.optJSONArray("automations");
                                        if (jsTextureAutomations != null) {
                                            List<ShaderClip> textureAutomations = new ArrayList<>();
                                            int c = jsTextureAutomations.length();
                                            String lastShaderId = null;
                                            JsonShaderFilter lastFilter = null;
                                            // Each automation builds new filters into this slot's
                                            // own map, so slots never share filter objects.
                                            for (int k = 0; k < c; k++) {
                                                JSONObject jsAutomation = jsTextureAutomations.optJSONObject(k);
                                                if (jsAutomation != null) {
                                                    ShaderClip clip = new ShaderClip(jsAutomation, i);
                                                    JSONObject jsFilter = filterConfigs.get(clip.shaderId);
                                                    if (jsFilter != null) {
                                                        boolean isShader = AppConstants.FRAGMENT_SHADER_KEY.equals(jsFilter.optString("type"));
                                                        if (isShader) {
                                                            // Fragment filters need androidCompatible and are
                                                            // paired with the transform vertex code so the slot
                                                            // can be positioned; incompatible ones add no
                                                            // filter.
                                                            if (jsFilter.optBoolean("androidCompatible")) {
                                                                JSONObject jsTransform = filterConfigs.get("transform");
                                                                String vTransform = jsTransform != null ? jsTransform.optString("code")
                                                                        : " attribute vec4 position;\n attribute vec4 inputTextureCoordinate;\n uniform mat4 transformMatrix;\n uniform mat4 orthographicMatrix;\n varying vec2 textureCoordinate;\n void main()\n {\n     gl_Position = transformMatrix * vec4(position.xyz, 1.0) * orthographicMatrix;\n     textureCoordinate = inputTextureCoordinate.xy;\n }";
                                                                JsonShaderFilter filter = new TransformedFragmentFilter(vTransform, jsFilter.optString("code"), jsFilter, jsTransform, assets);
                                                                filter.setEnabled(false);
                                                                filters.put(jsFilter.optString("id"), filter);
                                                            }
                                                        } else {
                                                            // Non-fragment filters are not added yet; only the
                                                            // last one seen is remembered for the fallback after
                                                            // the loop.
                                                            lastShaderId = jsFilter.optString("id");
                                                            lastFilter = JsonShaderFilter.fromConfig(jsFilter, assets);
                                                            lastFilter.setEnabled(isShader);
                                                        }
                                                    }
                                                    // The clip is kept even when its shaderId matched no
                                                    // filter config.
                                                    textureAutomations.add(clip);
                                                }
                                            }


                                            // Without a usable fragment shader, fall back to the last other filter
                                            if (lastShaderId != null && filters.isEmpty()) {
                                                filters.put(lastShaderId, lastFilter);
                                            }
                                            slot.clips = textureAutomations.toArray(new ShaderClip[textureAutomations.size()]);
                                        }
                                        // A slot with no automations still gets an empty filter
                                        // map, and its clips stays null.
                                        slot.filters = filters;
                                        slot.clipIndex = i;
                                        slot.config = jsTexture;
                                        slot.width = jsTexture.optInt("width");
                                        slot.height = jsTexture.optInt("height");
                                        // The vertex buffer is built for the renderer's width and
                                        // height at parse time; resize and the rebuild task
                                        // recompute it.
                                        slot.buffer = VideoGlUtils.slotVertexBuffer(null, slot, width, height);
                                        slot.coords = VideoGlUtils.newTextureCoordsBuffer();
                                        try {
                                            String assetId = slot.config.optString("assetId");
                                            // A slot whose assetId is missing from assets is
                                            // logged and skipped by continue, so it never reaches
                                            // tList.
                                            if (assets.get(assetId) == null) {
                                                throw new RuntimeException("AssetID: " + assetId + " not found!");
                                            } else {
                                                slot.asset = assets.get(slot.config.optString("assetId"));
                                            }
                                        } catch (Exception e) {
                                            ErrorLogger.log(e);
                                            continue;
                                        }

                                        tList.add(slot);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Empty lists give empty arrays rather than null, so drawFrame's length checks simply
            // find nothing.
            videoAutomations = aList.toArray(new ShaderClip[aList.size()]);
            filterAutomations = sList.toArray(new ShaderClip[sList.size()]);
            textureSlots = tList.toArray(new TextureSlot[tList.size()]);
            if (automationFilters != null && automationFilters.size() > 0) {
                // automationGroup is set here, off the GL thread; the task queued by updateConfig
                // destroys it and builds a fresh group on the render thread before init.
                automationGroup = new GPUImageFilterGroup(new ArrayList<>(automationFilters.values()));
            }
        }
    }

    /**
     * Replaces the asset map used by the next parseConfig; slots already built keep the assets
     * they looked up.
     */
    public void setAssets(HashMap<String, VideoEditorFragment.AssetEntry> assets) {
        this.assets = assets;
    }

    /**
     * Parses the new config at once under lock and queues one GL task that swaps old GL objects
     * for new ones at a later drawn frame. Clearing pendingTasks first drops any earlier rebuild
     * or reset that has not run yet, so only the newest config is built.
     */
    public void updateConfig(JSONObject config) {
        synchronized (lock) {
            // Old slots and group are captured before parseConfig replaces the fields, so the task
            // can still free their GL resources.
            TextureSlot[] previousSlots = textureSlots;
            final GPUImageFilter previousAutomationGroup = automationGroup;
            parseConfig(config);
            pendingTasks.clear();
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    if (previousSlots != null && previousSlots.length > 0) {
                        for (TextureSlot slot : previousSlots) {
                            if (slot.filter != null) {
                                slot.filter.destroy();
                            }
                            // 0 and -1 both mean no texture was uploaded, so only real names are
                            // deleted.
                            if (slot.textureId != 0 && slot.textureId != -1) {
                                GLES20.glDeleteTextures(1, new int[]{slot.textureId}, 0);
                                slot.textureId = 0;
                            }
                        }
                    }


                    // The previous group is freed here only when parseConfig put another object in
                    // its place, since the field's current group is destroyed just below.
                    if (previousAutomationGroup != null && previousAutomationGroup != automationGroup) {
                        previousAutomationGroup.destroy();
                    }
                    if (getAutomationGroup() != null) {
                        getAutomationGroup().destroy();
                    }
                    // Clearing both fields makes getFilterGroup and getAutomationGroup build fresh
                    // groups from the new filter maps.
                    getFilterGroup().destroy();
                    filterGroup = null;
                    automationGroup = null;

                    // Called for its side effect: it rebuilds automationGroup from
                    // automationFilters, or a plain GPUImageFilter when that map is empty.
                    getAutomationGroup();
                    if (textureSlots != null && textureSlots.length > 0) {
                        for (final TextureSlot slot : textureSlots) {
                            // Only slots without a texture name get one uploaded from their asset
                            // bitmap.
                            if (slot.textureId == 0 || slot.textureId == -1) {
                                VideoGlUtils.uploadSlotTexture(slot, slot.asset.getBitmap());
                            }
                            // Slots with filters get a vertex buffer for the current size and a
                            // fresh, initialized group of their filters; a slot without filters
                            // keeps a null filter, and drawFrame draws no slot whose filter is
                            // null.
                            if (slot.filters.size() > 0) {
                                slot.buffer = VideoGlUtils.slotVertexBuffer(slot.buffer, slot, width, height);
                                if (slot.filter != null) {
                                    slot.filter.destroy();
                                }
                                GPUImageFilterGroup filters = new GPUImageFilterGroup(new ArrayList<>(slot.filters.values()));
                                filters.onOutputSizeChanged(width, height);


                                filters.init();
                                slot.filter = filters;
                            }
                        }
                    }
                    getFilterGroup().onOutputSizeChanged(width, height);
                    if (automationGroup != null) {
                        automationGroup.onOutputSizeChanged(width, height);
                    }
                    // Resets vertexCoords and textureCoords from the view size for the rebuilt
                    // groups.
                    refreshCoordinates();
                    getFilterGroup().init();

                    if (automationGroup != null) {
                        automationGroup.init();
                    }
                }
            });
        }
    }

    /**
     * Told once the SurfaceTexture exists in initTexture.
     */
    public interface SurfaceReadyListener {
        void onSurfaceCreated(SurfaceTexture st);
    }

    /**
     * Called from onFrameAvailable for each frame that arrives, while this object's monitor is
     * held.
     */
    public interface FrameAvailableListener {
        void onTextureUpdated(SurfaceTexture st);
    }

    /**
     * Called at the end of each drawFrame that passed the new-frame check.
     */
    public interface RenderCallback {
        void onFrameDrawn();
    }

    /**
     * Parses config and queues its GL rebuild before startRendering. pixelBuffer holds
     * width*height*4 ints, so 1280x720 gives 3,686,400.
     */
    public VideoTextureRenderer(Context context, Object surfaceView,
                                final int width, final int height, JSONObject config, HashMap<String, VideoEditorFragment.AssetEntry> assets) {
        super(surfaceView, width, height);
        this.assets = assets;
        pixelBuffer = IntBuffer.allocate(width * height * 4);
        this.context = context;
        transformMatrix = new float[16];
        updateConfig(config);
        startRendering();
    }

    public void setSurfaceListener(SurfaceReadyListener listener) {
        this.surfaceListener = listener;
    }

    /**
     * Builds the program that samples the external video texture onto the quad, with positions
     * passed through unchanged. A compile error is only logged by checkGlError and a failed link
     * is only logged, so drawing goes on with whatever program results.
     */
    private void initShaders() {
        int shader;

        shader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(
                shader,
                "attribute vec4 vPosition;\n"
                        + "attribute vec4 vTexCoordinate;\n"
                        + "varying vec2 v_TexCoordinate;\n"
                        + "void main()\n"
                        + "{\n"
                        + "    gl_Position = vPosition;\n"
                        + "    v_TexCoordinate = vTexCoordinate.xy;\n"
                        + "}"
        );
        GLES20.glCompileShader(shader);
        checkGlError("Vertex shader compile");
        vertexShader = shader;

        shader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(shader,
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;" +
                        "uniform samplerExternalOES texture;" +
                        "varying vec2 v_TexCoordinate;" +
                        "void main () {" +
                        "    vec4 color = texture2D(texture, v_TexCoordinate);" +
                        "    gl_FragColor = color;" +
                        "}"
        );
        GLES20.glCompileShader(shader);
        checkGlError("Pixel shader compile");
        fragmentShader = shader;

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        checkGlError("Shader program compile");

        // glLinkProgram does not report link failure through glGetError, so the link status is
        // queried explicitly.
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String error = GLES20.glGetProgramInfoLog(program);
            Log.e("SurfaceTest", "Error while linking program:\n" + error);
        }
    }

    /**
     * Direct buffers in native byte order are needed for client-side arrays handed to
     * glVertexAttribPointer.
     */
    private void initBuffers() {
        ByteBuffer bb;

        // 2 bytes per short index.
        bb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        bb.order(ByteOrder.nativeOrder());
        drawOrderBuffer = bb.asShortBuffer();
        drawOrderBuffer.put(drawOrder);
        drawOrderBuffer.position(0);

        // 4 bytes per float.
        bb = ByteBuffer.allocateDirect(VideoGlUtils.QUAD_VERTICES.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexCoords = bb.asFloatBuffer();
        vertexCoords.put(VideoGlUtils.QUAD_VERTICES);
        vertexCoords.position(0);

        // A separate copy of VideoGlUtils.QUAD_VERTICES: refreshCoordinates rewrites vertexCoords only, so this one
        // keeps the original values.
        bb = ByteBuffer.allocateDirect(VideoGlUtils.QUAD_VERTICES.length * 4);
        bb.order(ByteOrder.nativeOrder());
        flippedVertexCoords = bb.asFloatBuffer();
        flippedVertexCoords.put(VideoGlUtils.QUAD_VERTICES);
        flippedVertexCoords.position(0);

    }


    /**
     * Fills the texture coordinate buffers, creates the external OES texture and wraps it in a
     * SurfaceTexture that reports frames to this renderer. Runs on the GL thread from initGl,
     * after initBuffers.
     */
    private void initTexture(Context context) {
        ByteBuffer bb;

        bb = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4);
        bb.order(ByteOrder.nativeOrder());
        textureCoords = bb.asFloatBuffer();
        textureCoords.put(TextureRotationUtil.TEXTURE_NO_ROTATION);
        textureCoords.position(0);

        // flippedTextureCoords keeps the no-rotation values for the automation pass, since
        // applyCoordinates only rewrites textureCoords.
        bb = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4);
        bb.order(ByteOrder.nativeOrder());
        flippedTextureCoords = bb.asFloatBuffer();
        flippedTextureCoords.put(TextureRotationUtil.TEXTURE_NO_ROTATION);
        flippedTextureCoords.position(0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, textureIds, 0);
        checkGlError("Texture generate");

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        checkGlError("Texture bind");
        surfaceTexture = new SurfaceTexture(textureIds[0]);
        // Registering this object makes each new frame set frameAvailable, which drawFrame checks.
        surfaceTexture.setOnFrameAvailableListener(this);

        // The listener is told only once the texture exists and can receive frames.
        if (surfaceListener != null) {
            surfaceListener.onSurfaceCreated(surfaceTexture);
        }
    }

    /**
     * Draws one video frame through the full pipeline and returns whether it did; false means no
     * new frame arrived and nothing was touched. The passes run in a fixed order: video quad, copy
     * to filteredTextureId, filter group, current clip's texture slots, copy to outputTextureId,
     * automation group. Each copy reads the current framebuffer, so a pass sees everything drawn
     * before it.
     */
    @Override
    protected boolean drawFrame() {
        boolean newFrame;
        // The flag check and updateTexImage hold the monitor onFrameAvailable uses, so a frame
        // signalled during the update sets the flag only after it is cleared and is drawn on the
        // next call.
        synchronized (this) {
            newFrame = frameAvailable;
            if (!newFrame) {
                return newFrame;
            }

            surfaceTexture.updateTexImage();
            frameAvailable = false;
        }

        long timeDelta;

        if (lastFrameTime > 0) {
            // presentationTimeUs is in microseconds; a 33,366 us gap becomes 33 ms, as toMillis
            // truncates.
            timeDelta = TimeUnit.MICROSECONDS.toMillis(clock.frameInfo.presentationTimeUs - lastFrameTime);
            accumulatedTime += timeDelta;
        } else {
            timeDelta = 0;
        }

        lastFrameTime = clock.frameInfo.presentationTimeUs;

        // The draw holds lock throughout, so updateConfig and resetAutomations cannot swap filters
        // or slots mid-frame.
        synchronized (lock) {



        // Clears to transparent black, so blended passes start from empty pixels.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(program);

        if (clock != null && clipCount > 0) {
            synchronized (lock) {
                // Queued GL work runs here, on the render thread with its context current, before
                // any filter is used; it runs only when clock is set and the config has clips.
                if (pendingTasks.size() > 0) {
                    while (!pendingTasks.isEmpty()) {
                        Runnable r = pendingTasks.poll();
                        r.run();
                    }
                }
                // offset starts as the summed time of the current clip.
                long offset = accumulatedTime;
                int lastClipIndex = currentClip;
                // The modulo keeps the index inside the config's clips, so clock index 5 with 3
                // clips gives clip 2.
                currentClip = clock.getClipIndex() % clipCount;
                clipChanged = lastClipIndex != currentClip;
                // Clip-relative time restarts when playback moves to another clip
                if (clipChanged) {
                    accumulatedTime = 0;
                    offset = 0;
                }
                currentTime = timeDelta + offset;

                // Video automations drive compatibleFilters, the filters making up filterGroup
                // drawn below.
                AutomationApplier.apply(currentClip, offset, currentTime, clipChanged, compatibleFilters, videoAutomations);
            }
        }

        // Locations are looked up each frame by the names used in initShaders' sources.
        int textureLocation = GLES20.glGetUniformLocation(program, "texture");
        int textureCoordinates = GLES20.glGetAttribLocation(program, "vTexCoordinate");
        int vertexCoordinates = GLES20.glGetAttribLocation(program, "vPosition");

        vertexCoords.position(0);
        // Two floats per vertex, so the quad arrays hold x,y pairs.
        GLES20.glVertexAttribPointer(vertexCoordinates, 2, GLES20.GL_FLOAT, false, 0, vertexCoords);
        GLES20.glEnableVertexAttribArray(vertexCoordinates);

        // Once getFilterGroup has built a group, VideoGlUtils.QUAD_TEXTURE_COORDS overwrites textureCoords before every draw,
        // replacing what refreshCoordinates wrote. position(0) is needed because put advances the
        // buffer.
        if (needsCoordReset) {
            textureCoords.put(VideoGlUtils.QUAD_TEXTURE_COORDS);
            textureCoords.position(0);
        }

        GLES20.glVertexAttribPointer(textureCoordinates, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        GLES20.glEnableVertexAttribArray(textureCoordinates);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        GLES20.glUniform1i(textureLocation, 0);

        // Four vertices drawn as a triangle strip cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(vertexCoordinates);
        GLES20.glDisableVertexAttribArray(textureCoordinates);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // The drawn frame is copied from the framebuffer into a 2D texture, which the filters
        // below take as input in place of the external texture.
        filteredTextureId = VideoGlUtils.bindCopyTexture(null, width, height, filteredTextureId);
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);

        // getFilterGroup builds the group when the field is null, so this pass runs on every drawn
        // frame.
        if (filterGroup != null || getFilterGroup() != null) {
            filterGroup.onDraw(filteredTextureId, vertexCoords, textureCoords);
        }

        if (textureSlots != null && textureSlots.length > 0) {
            for (TextureSlot slot : textureSlots) {
                // Only slots of the clip on screen are animated and drawn, over the filter group's
                // output.
                if (slot.clipIndex == currentClip) {
                    if (slot.clips != null) {
                        // Slot automations use accumulatedTime, the clip-relative time, as their
                        // offset.
                        AutomationApplier.apply(currentClip, accumulatedTime, currentTime, clipChanged, slot.filters, slot.clips, true);
                    }
                    if (slot.filter != null) {
                        slot.filter.onDraw(slot.textureId, slot.buffer, slot.coords);
                    }
                }
            }
        }


        // A second copy captures video, filters and slots together as the automation group's
        // input.
        outputTextureId = VideoGlUtils.bindCopyTexture(null, width, height, filteredTextureId);
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
        if (filterAutomations != null && filterAutomations.length > 0) {
            AutomationApplier.apply(currentClip, accumulatedTime, currentTime, clipChanged, automationFilters, filterAutomations, false);
        }

        if (getAutomationGroup() != null) {
            // The automation group draws with its own unmodified buffers, so the rotation and
            // scaling refreshCoordinates writes do not apply to this pass.
            getAutomationGroup().onDraw(outputTextureId, flippedVertexCoords, flippedTextureCoords);
        }


        }

        if (renderCallback != null) {
            renderCallback.onFrameDrawn();
        }
        return newFrame;
    }

    /**
     * Sets up GL objects once a context exists: buffers, then the video texture and
     * SurfaceTexture, then the program, then slot textures and filter groups. Depth testing is off
     * and blending on for every pass.
     */
    @Override
    protected void initGl() {
        initBuffers();
        initTexture(context);
        initShaders();
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Uploads each slot's asset bitmap and builds its filter group, as the rebuild task in
        // updateConfig does.
        if (textureSlots != null && textureSlots.length > 0) {
            for (final TextureSlot slot : textureSlots) {
                VideoGlUtils.uploadSlotTexture(slot, slot.asset.getBitmap());
                if (slot.filters.size() > 0) {
                    GPUImageFilterGroup filters = new GPUImageFilterGroup(new ArrayList<>(slot.filters.values()));
                    filters.init();
                    slot.filter = filters;
                }
            }
        }
        getFilterGroup().init();
        if (getAutomationGroup() != null) {
            getAutomationGroup().init();
        }

        defaultFilter.init();
    }


    /**
     * Frees GL objects and the SurfaceTexture; any exception is caught and logged, so release
     * never throws to its caller.
     */
    @Override
    protected void releaseGl() {

        try {
            GLES20.glDeleteTextures(1, textureIds, 0);
            GLES20.glDeleteProgram(program);

            // The field is checked first so release does not build a group only to destroy it.
            if (filterGroup != null) {
                getFilterGroup().destroy();
            }
            if(automationGroup != null){
                automationGroup.destroy();
            }

            if (textureSlots != null && textureSlots.length > 0) {
                // Slots without a texture leave 0 in this array, and glDeleteTextures ignores 0
                // names.
                int[] gLTextures = new int[textureSlots.length];
                int i = 0;
                for (TextureSlot slot : textureSlots) {
                    if (slot.textureId != 0 && slot.textureId != -1) {
                        gLTextures[i] = slot.textureId;
                    }
                    if (slot.filter != null) {
                        slot.filter.destroy();
                    }
                    i++;
                }
                GLES20.glDeleteTextures(gLTextures.length, gLTextures, 0);
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            surfaceTexture.setOnFrameAvailableListener(null);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Records the view size and updates output sizes: the filter groups get the renderer's width
     * and height, while slot vertex buffers and defaultFilter get the new w and h. Builds the
     * filter and automation groups if they do not exist yet.
     */
    public void resize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        sizeChanged = true;
        getFilterGroup().onOutputSizeChanged(width, height);
        if (getAutomationGroup() != null) {
            getAutomationGroup().onOutputSizeChanged(width, height);
        }

        if (textureSlots != null && textureSlots.length > 0) {
            for (TextureSlot slot : textureSlots) {
                slot.buffer = VideoGlUtils.slotVertexBuffer(slot.buffer, slot, w, h);
                if (slot.filter != null) {
                    slot.filter.onOutputSizeChanged(width, height);
                }
            }

        }
        // Recomputes vertexCoords and textureCoords from the new view size.
        refreshCoordinates();
        defaultFilter.onOutputSizeChanged(w, h);
    }

    /**
     * Lazily builds the group from automationFilters, or a plain GPUImageFilter when there are
     * none, so it never returns null. It does not init the group; that must happen on the GL
     * thread.
     */
    public GPUImageFilter getAutomationGroup() {
        if (automationGroup == null) {
            if (automationFilters != null && automationFilters.size() > 0) {
                automationGroup = new GPUImageFilterGroup(new ArrayList<>(automationFilters.values()));
            } else {
                automationGroup = new GPUImageFilter();
            }
        }
        return automationGroup;
    }

    /**
     * Lazily builds the group from compatibleFilters, or a plain GPUImageFilter when there are
     * none, and sets needsCoordReset on either path. It does not init the group.
     */
    public GPUImageFilter getFilterGroup() {
        if (filterGroup == null) {
            needsCoordReset = true;
            if (compatibleFilters.size() > 0) {
                needsCoordReset = true;
                filterGroup = new GPUImageFilterGroup(new ArrayList<>(compatibleFilters.values()));
            } else {
                filterGroup = new GPUImageFilter();
            }
        }
        return filterGroup;
    }


    /**
     * Passes the view size as both output and image size. Without rotation both ratios are then 1
     * and the vertices equal VideoGlUtils.QUAD_VERTICES. Before resize the sizes are 0, and 0/0 gives NaN ratios.
     */
    private void refreshCoordinates() {
        applyCoordinates(vertexCoords, textureCoords, viewWidth, viewHeight, viewWidth, viewHeight);
    }


    /**
     * Scales the quad so an image of imageWidth x imageHeight covers an output of outputWidth x
     * outputHeight, and writes texture coordinates for the rotation and flips. ratioMax is the
     * larger scale factor, so the image covers the output and overflows on one axis. Example:
     * output 1080x1920, image 1920x1080, no rotation gives ratioMax = 1920/1080 = 1.778, scaled
     * size 3413x1920, ratioWidth = 3.160 and ratioHeight = 1.0.
     */
    private void applyCoordinates(FloatBuffer vertexCoords, FloatBuffer textureCoords, int outputWidth, int outputHeight, int imageWidth, int imageHeight) {
        float outWidth = outputWidth;
        float outHeight = outputHeight;
        // A quarter turn swaps the output axes before the ratios are taken.
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            float swap = outHeight;
            outHeight = outWidth;
            outWidth = swap;
        }
        float imgWidth = imageWidth;
        float imgHeight = imageHeight;
        float ratioMax = Math.max(outWidth / imgWidth, outHeight / imgHeight);
        int imgWidthNewScaled = Math.round(imgWidth * ratioMax);
        int imgHeightNewScaled = Math.round(imgHeight * ratioMax);
        float ratioWidth = imgWidthNewScaled / outWidth;
        float ratioHeight = imgHeightNewScaled / outHeight;


        float[] textureCords = TextureRotationUtil.getRotation(rotation, flipVertical, flipHorizontal);
        // x components are divided by ratioHeight and y components by ratioWidth. VideoGlUtils.QUAD_VERTICES must hold
        // at least 8 floats, which are four x,y vertices.
        float[] cube = new float[]{
                VideoGlUtils.QUAD_VERTICES[0] / ratioHeight, VideoGlUtils.QUAD_VERTICES[1] / ratioWidth,
                VideoGlUtils.QUAD_VERTICES[2] / ratioHeight, VideoGlUtils.QUAD_VERTICES[3] / ratioWidth,
                VideoGlUtils.QUAD_VERTICES[4] / ratioHeight, VideoGlUtils.QUAD_VERTICES[5] / ratioWidth,
                VideoGlUtils.QUAD_VERTICES[6] / ratioHeight, VideoGlUtils.QUAD_VERTICES[7] / ratioWidth,
        };

        // clear resets position and limit so put writes from the start, and position(0) then
        // rewinds for reading.
        vertexCoords.clear();
        vertexCoords.put(cube).position(0);


        textureCoords.clear();
        textureCoords.put(textureCords).position(0);
    }


    private static final String TAG = "VideoTextureRenderer";
    IntBuffer pixelBuffer;

    /**
     * glGetError returns one stored error flag per call, so it is polled until GL_NO_ERROR to
     * drain and log them all; errors are only logged.
     */
    public void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }


    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }


    /**
     * Called by SurfaceTexture when the producer delivers a frame, possibly on another thread; it
     * only sets the flag under this object's monitor, and drawFrame does the GL work.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            frameAvailable = true;

            if (frameListener != null) {
                frameListener.onTextureUpdated(surfaceTexture);
            }
        }
    }

    public void setFrameListener(FrameAvailableListener listener) {
        frameListener = listener;
    }

    /**
     * drawFrame reads frame timestamps from the clock's frameInfo on each drawn frame, and the
     * clip index while it is set.
     */
    public void setClock(PlaybackClock clock) {
        this.clock = clock;
    }

    /**
     * Initialized in initGl and resized in resize.
     */
    GPUImageFilter defaultFilter = new JsonShaderFilter();

    public void setRenderCallback(RenderCallback renderCallback) {
        this.renderCallback = renderCallback;
    }


    /**
     * Queues a task that resets the parameters of each built filter set and reapplies its
     * automations at time 0 with clipChanged true, as on clip 0's first frame. The task runs on a
     * drawn frame that has a clock and clips, and a later updateConfig clears it if it has not yet
     * run.
     */
    public void resetAutomations() {
        synchronized (lock) {
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    if (textureSlots != null && textureSlots.length > 0) {
                        for (TextureSlot slot : textureSlots) {
                            if (slot.filter != null) {
                                releaseFilter(slot.filter);
                            }
                            AutomationApplier.apply(0, 0, 0, true, slot.filters, slot.clips);
                        }
                    }

                    // Video automations are reset only once filterGroup has been built.
                    if (filterGroup != null) {
                        releaseFilter(filterGroup);
                        AutomationApplier.apply(0, 0, 0, true, compatibleFilters, videoAutomations, false);
                    }

                    if (automationGroup != null) {
                        releaseFilter(automationGroup);
                        AutomationApplier.apply(0, 0, 0, true, automationFilters, filterAutomations);
                    }
                }
            });
        }
    }

    /**
     * Only direct children returned by getFilters() that are JsonShaderFilter instances are visited; a group nested
     * inside a group is not descended into.
     */
    public void releaseFilter(GPUImageFilter f) {
        if (f instanceof GPUImageFilterGroup) {
            for (GPUImageFilter filter : ((GPUImageFilterGroup) f).getFilters()) {
                if (filter instanceof JsonShaderFilter) {
                    ((JsonShaderFilter) filter).resetParameters();
                }
            }
        } else if (f instanceof JsonShaderFilter) {
            ((JsonShaderFilter) f).resetParameters();
        }
    }

    /**
     * One animated shader parameter: its name and value type, start and end values or per-index
     * pairs, and an optional easing curve.
     */
    public static class ParamKeyframe {
        /**
         * One array element of a matrix4f or floatArray parameter: its index in the array, and
         * start and end values for ranges.
         */
        public static class ValuePair{
            int index;
            float start;
            float end;
        }
        public String valueType;
        public String paramName;
        public Object startValue;
        public Object endValue;
        public String easing;
        /**
         * Per-index values for array types; stays null when the JSON has no pairs.
         */
        public List<ValuePair> pairs;
        /**
         * Maps progress before it is applied; null leaves progress linear.
         */
        Interpolator interpolator;


        public ParamKeyframe(){}

        /**
         * Reads the type, the parameter name and the value key as startValue; parseKeyframes sets
         * endValue later for ranges.
         */
        public ParamKeyframe(JSONObject value, boolean forRangeChange) {
            valueType = value.optString("type");
            paramName = value.optString("parameter");
            startValue = parseValue(valueType, value, "value");
        }


        /**
         * Array types return null because their values come from pairs, and unknown types return
         * null too. Float values are parsed from their string form with default 0; a non-numeric
         * string makes Float.valueOf throw NumberFormatException.
         */
        static Object parseValue(String type, JSONObject js, String k) {
            if ("matrix4f".equals(type) || "floatArray".equals(type)) {
                return null;
            } else if ("float".equals(type)) {
                return Float.valueOf(js.optString(k, "0"));
            }
            return null;
        }


        /**
         * Writes this keyframe into filter at progress value, expected to run from 0 to 1.
         * Example: a float range from 0.2 to 1.0 at value 0.5 gives 0.2 + 0.8 * 0.5 = 0.6. Without
         * range, or without two Float values, startValue is written as it is.
         */
        public void applyKeyframe(long startTime, long now, float value, JsonShaderFilter filter, boolean range) {
            if (this.interpolator != null) {
                // Anticipate and overshoot curves can return values outside 0..1, so results can
                // pass beyond the start or end.
                value = interpolator.getInterpolation(value);
            }
            if ("float".equals(valueType)) {
                if (range && startValue != null && endValue != null &&
                        startValue instanceof Float && endValue instanceof Float) {
                    float f = (Float) startValue;
                    float f1 = (Float) endValue;
                    // Equal ends skip the arithmetic and write the start value.
                    if (f != f1) {
                        f += (f1 - f) * value;
                    }
                    filter.setParameter(valueType, paramName, f);
                    return;
                }
                if (startValue != null && startValue instanceof Float) {
                    float f = (Float) startValue;
                    filter.setParameter(valueType, paramName, f);
                }
            } else if ("matrix4f".equals(valueType) || "floatArray".equals(valueType)) {
                // Array parameters need the filter to hold the parameter already; its current
                // array is read, only the listed indexes are overwritten, and the array is set
                // back.
                if (pairs != null) {
                    JsonShaderFilter.Parameter p = filter.getParameter(paramName);
                    if (p != null) {
                        float[] matrix = (float[]) p.value;
                        for (ValuePair pair : pairs) {
                            float f = pair.start;
                            if (range) {
                                float fromValue = pair.start;
                                float toValue = pair.end;
                                if (toValue == fromValue) {
                                    f = fromValue;
                                } else if (value == 0) {
                                    f = fromValue;
                                } else {
                                    f += (toValue - fromValue) * value;
                                }
                            }
                            matrix[pair.index] = f;
                        }

                        filter.setParameter(valueType, paramName, matrix);
                    }
                }
            }
        }


        /**
         * Without range, each entry becomes one keyframe whose value and pairs are start values.
         * With range, each entry holds start and end arrays plus an easing type; start items make
         * keyframes, and end items are matched to them by parameter name, setting endValue or, for
         * pairs, end values matched by index. An end item with no start keyframe becomes its own
         * keyframe, with its values stored as starts.
         */
        static List<ParamKeyframe> parseKeyframes(JSONArray arr, boolean range) {
            List<ParamKeyframe> list = new ArrayList<>();
            // paramMap and mat4Map span the whole array, so an end item can match a start item
            // from an earlier entry; a later start item with the same name takes its place in
            // paramMap, and its pairs replace earlier ones at the same index in mat4Map.
            Map<String, ParamKeyframe> paramMap = new HashMap<>();
            Map<String, HashMap<Integer, ValuePair>> mat4Map = new HashMap<>();
            int count = arr.length();
            for (int i = 0; i < count; i++) {
                JSONObject value = arr.optJSONObject(i);
                if (!range) {
                    ParamKeyframe pk = new ParamKeyframe(value, range);
                    JSONArray pairs = value.optJSONArray("pairs");
                    if (pairs != null) {
                        int c = pairs.length();
                        if (c > 0) {
                            for (int j = 0; j < c; j++) {
                                JSONObject jMat = pairs.optJSONObject(j);
                                if (jMat != null) {
                                    ValuePair pair = new ValuePair();
                                    pair.index = jMat.optInt("index", -1);
                                    pair.start = (float) jMat.optDouble("value", 0);
                                    if (pk.pairs == null) {
                                        pk.pairs = new ArrayList<ValuePair>();
                                    }
                                    pk.pairs.add(pair);
                                }
                            }

                        }
                    }
                    list.add(pk);
                } else {
                    JSONArray jStart = value.optJSONArray("start");
                    JSONArray jEnd = value.optJSONArray("end");
                    // For ranges the entry's type field holds the easing name, shared by all of
                    // its start items.
                    String easing = value.optString("type");
                    if (jStart != null) {
                        int c = jStart.length();
                        for (int j = 0; j < c; j += range ? 1 : 0) {
                            JSONObject jsPair = jStart.optJSONObject(j);
                            ParamKeyframe pk = new ParamKeyframe(jsPair, range);
                            pk.easing = easing;
                            // The acceleration sign picks the curve: 2 gives
                            // AccelerateInterpolator(2), -2 gives DecelerateInterpolator(2), and 0
                            // leaves no interpolator. Unknown easing names also leave progress
                            // linear.
                            if ("accelerate".equals(easing)) {
                                float a = (float) value.optDouble("acceleration", 0);
                                if (a != 0) {
                                    if (a > 0) {
                                        pk.interpolator = new AccelerateInterpolator(a);
                                    } else {
                                        pk.interpolator = new DecelerateInterpolator(Math.abs(a));
                                    }
                                }
                            } else if ("anticipateOvershoot".equals(easing)) {
                                float t = (float) value.optDouble("tension", 0);
                                float e = (float) value.optDouble("extraTension", 0);
                                // Missing tension values default to 0.
                                pk.interpolator = new AnticipateOvershootInterpolator(t, e);
                            } else if ("anticipate".equals(easing)) {
                                float t = (float) value.optDouble("tension", 0);
                                pk.interpolator = new AnticipateInterpolator(t);
                            } else if ("bounce".equals(easing)) {
                                pk.interpolator = new BounceInterpolator();
                            } else if ("accelerateDecelerate".equals(easing)) {
                                pk.interpolator = new AccelerateDecelerateInterpolator();
                            }

                            JSONArray jArr = jsPair.optJSONArray("pairs");
                            if (jArr != null) {
                                int parrs = jArr.length();
                                if (parrs > 0) {
                                    for (int k = 0; k < parrs; k += range ? 1 : 0) {
                                        JSONObject jMat = jArr.optJSONObject(k);
                                        if (jMat != null) {
                                            ValuePair pair = new ValuePair();
                                            pair.index = jMat.optInt("index", -1);
                                            pair.start = (float) jMat.optDouble("value", 0);
                                            HashMap<Integer, ValuePair> m = mat4Map.get(pk.paramName);
                                            if (m == null) {
                                                m = new HashMap<Integer, ValuePair>();
                                                mat4Map.put(pk.paramName, m);
                                            }
                                            // Pairs are stored by parameter name and array index
                                            // so end items can find them.
                                            m.put(pair.index, pair);
                                            if (pk.pairs == null) {
                                                pk.pairs = new ArrayList<ValuePair>();
                                            }
                                            pk.pairs.add(pair);
                                        }
                                    }


                                }
                            }


                            paramMap.put(pk.paramName, pk);
                            list.add(pk);
                        }
                    }
                    if (jEnd != null) {
                        int c = jEnd.length();
                        for (int j = 0; j < c; j += range ? 1 : 0) {
                            JSONObject jsPair = jEnd.optJSONObject(j);
                            // The matching start keyframe is found by the end item's parameter
                            // name.
                            ParamKeyframe pk = paramMap.get(jsPair.optString("parameter"));
                            boolean hasStart = pk != null;
                            if (!hasStart) {
                                pk = new ParamKeyframe(jsPair, range);
                            }
                            JSONArray jArr = jsPair.optJSONArray("pairs");
                            if (jArr != null) {
                                int parrs = jArr.length();
                                if (parrs > 0) {
                                    for (int k = 0; k < parrs; k += range ? 1 : 0) {
                                        JSONObject jMat = jArr.optJSONObject(k);
                                        if (jMat != null) {
                                            int index = jMat.optInt("index", -1);
                                            float v = (float) jMat.optDouble("value", 0);
                                            HashMap<Integer, ValuePair> m = mat4Map.get(pk.paramName);
                                            // With no start pairs for this parameter, the end
                                            // value is stored as the start of a new pair.
                                            if (m == null) {
                                                ValuePair pair = new ValuePair();
                                                pair.index = index;
                                                pair.start = v;
                                                m = new HashMap<Integer, ValuePair>();
                                                mat4Map.put(pk.paramName, m);
                                                m.put(pair.index, pair);
                                                if (pk.pairs == null) {
                                                    pk.pairs = new ArrayList<ValuePair>();
                                                }
                                                pk.pairs.add(pair);
                                            } else {
                                                // An index that has no start pair is skipped.
                                                ValuePair pair = m.get(index);
                                                if (pair != null) {
                                                    pair.end = v;
                                                }
                                            }
                                        }
                                    }


                                }
                            }
                            // A keyframe made from an end item is added to the list, while a
                            // matched one gets its float end value here.
                            if (!hasStart) {
                                pk.easing = easing;
                                list.add(pk);
                            } else {
                                pk.endValue = parseValue(jsPair.optString("type"), jsPair, "value");
                            }
                        }
                    }
                }
            }
            return list;
        }


    }
}
