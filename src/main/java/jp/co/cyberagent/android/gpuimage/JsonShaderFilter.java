/*
 * Runs a GPUImage filter whose uniforms come from a JSON config, and pushes each value change to
 * the GL program before the next draw. The constructor parses the config's parameters once into an
 * insertion-ordered map. Each setter and resetParameters records the value and, once the filter is
 * initialized, queues a runOnDraw task that looks up the uniform location and uploads it.
 * onInitialized resolves every location, uploads a texture for each texture parameter and
 * schedules the rest. onDrawArraysPre binds texture parameters to units counting up from 3. While
 * disabled, onDraw uses a second pass-through program built in onInit, which onDestroy deletes
 * along with the textures.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.garralix.android.fragments.VideoEditorFragment;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A GPUImage filter whose shaders and uniforms come from a JSON filter config of the video editor:
 * {"id", "type": "fragment"|"vertex", "code", "parameters": [...]}. Each entry of "parameters" is
 * a uniform: {"parameter" (or "name"): uniform name, "type": "float"|"matrix4f"|"floatArray"|
 * "texture", "value"} where arrays give their values in "values" or as "pairs" of {index, value}
 * and a texture names an editor asset in "assetId". A matrix without values starts as the
 * identity. Parameter values can be changed at any time (automations do); they reach the program
 * before the next draw. A disabled filter draws its input unchanged.
 */
public class JsonShaderFilter extends GPUImageFilter {

    /**
     * Samples inputImageTexture at textureCoordinate unchanged, so with a vertex config only the
     * vertex stage alters the picture.
     */
    public static final String PASS_THROUGH_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";

    /**
     * Extra textures start at unit 3 so that unit 0, where the input image is bound, is left
     * alone.
     */
    private static final int FIRST_EXTRA_TEXTURE_UNIT = 3;

    /**
     * One uniform of the filter. value holds the current value: a Float, a float[] or, for a texture,
     * the asset id.
     */
    public static class Parameter {
        public final String name;
        public final String type;
        public Object value;
        /**
         * A copy taken at construction, so changing a float[] value in place does not change what
         * resetParameters restores.
         */
        final Object initial;
        /**
         * -1 means not looked up yet, or absent from the shader. applyUniform skips negative
         * locations, and onDestroy sets this back to -1.
         */
        int location = -1;
        /**
         * Filled by loadTexture. While it is NO_TEXTURE, onDrawArraysPre binds nothing for this
         * parameter.
         */
        int textureId = OpenGlUtils.NO_TEXTURE;

        Parameter(String name, String type, Object value) {
            this.name = name;
            this.type = type;
            this.initial = copy(value);
            this.value = value;
        }

        /**
         * Only arrays are cloned. Float, String and null values are returned as they are.
         */
        static Object copy(Object value) {
            return value instanceof float[] ? ((float[]) value).clone() : value;
        }
    }

    protected final JSONObject config;
    /**
     * Asset entries keyed by asset id. When this is null, texture parameters never get a texture.
     */
    private final HashMap<String, VideoEditorFragment.AssetEntry> assets;
    /**
     * Insertion order follows the config, and it decides which unit each texture parameter gets in
     * onDrawArraysPre.
     */
    private final Map<String, Parameter> parameters = new LinkedHashMap<>();
    private boolean enabled = true;

    /**
     * This program is separate from getProgram(), so disabling the filter leaves its own program
     * and uniforms in place.
     */
    private int passThroughProgram;
    private int passThroughPosition;
    private int passThroughTextureCoordinate;
    private int passThroughTexture;

    /**
     * No config means no parameters, so this draws the input with the library's default shaders.
     */
    public JsonShaderFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER, null, null);
    }

    public JsonShaderFilter(String fragmentCode, JSONObject config, HashMap<String, VideoEditorFragment.AssetEntry> assets) {
        this(NO_FILTER_VERTEX_SHADER, fragmentCode, config, assets);
    }

    public JsonShaderFilter(String vertexCode, String fragmentCode, JSONObject config, HashMap<String, VideoEditorFragment.AssetEntry> assets) {
        super(vertexCode, fragmentCode);
        this.config = config;
        this.assets = assets;
        // Runs before any GL setup, so every config parameter is already in the map when
        // onInitialized resolves locations.
        addParameters(config);
    }

    /**
     * Builds the filter a config describes: fragment code on the default vertex shader, the
     * "transform" vertex code as a TransformFilter, or other vertex code on a pass-through fragment shader.
     */
    public static JsonShaderFilter fromConfig(JSONObject config, HashMap<String, VideoEditorFragment.AssetEntry> assets) {
        String code = config.optString("code");
        // Only "vertex" takes the vertex path. Any other or missing type treats the code as a
        // fragment shader.
        if ("vertex".equals(config.optString("type"))) {
            if ("transform".equals(config.optString("id"))) {
                // TransformFilter passes null assets, so texture parameters of a transform config
                // never load.
                return new TransformFilter(code, config);
            }
            return new JsonShaderFilter(code, PASS_THROUGH_FRAGMENT_SHADER, config, assets);
        }
        return new JsonShaderFilter(code, config, assets);
    }

    /**
     * Reads the "parameters" of a config. Later entries replace earlier ones of the same name.
     */
    protected void addParameters(JSONObject config) {
        if (config == null) {
            return;
        }
        JSONArray jsParams = config.optJSONArray("parameters");
        if (jsParams == null) {
            return;
        }
        for (int i = 0; i < jsParams.length(); i++) {
            JSONObject jsParam = jsParams.optJSONObject(i);
            if (jsParam == null) {
                continue;
            }
            // "parameter" wins over "name". An entry with neither is skipped.
            String name = jsParam.optString("parameter", jsParam.optString("name"));
            if (name.isEmpty()) {
                continue;
            }
            // A missing type counts as "float". An unknown type is also parsed as a float by
            // parseValue.
            String type = jsParam.optString("type", "float");
            parameters.put(name, new Parameter(name, type, parseValue(type, jsParam)));
        }
    }

    /**
     * Turns one parameter entry into its stored value: a String asset id (empty when "assetId" is
     * missing), a float[] for matrix and array types, or otherwise a Float from "value" (0 when
     * missing).
     */
    private static Object parseValue(String type, JSONObject jsParam) {
        if ("texture".equals(type)) {
            return jsParam.optString("assetId");
        }
        if ("matrix4f".equals(type) || "floatArray".equals(type)) {
            float[] values = null;
            JSONArray jsValues = jsParam.optJSONArray("values");
            if (jsValues != null) {
                values = new float[jsValues.length()];
                for (int i = 0; i < values.length; i++) {
                    // Entries that are not numbers become 0.
                    values[i] = (float) jsValues.optDouble(i, 0);
                }
            }
            // The identity is used only when "values" is absent. A shorter "values" array is kept
            // as it is.
            if (values == null && "matrix4f".equals(type)) {
                values = new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
            }
            JSONArray jsPairs = jsParam.optJSONArray("pairs");
            if (jsPairs != null) {
                List<float[]> pairs = new ArrayList<>();
                // The merged array grows to hold the largest index. For example, values [1,2] with
                // the pair {index 4, value 9} gives size 5 and [1,2,0,0,9].
                int size = values != null ? values.length : 0;
                for (int i = 0; i < jsPairs.length(); i++) {
                    JSONObject jsPair = jsPairs.optJSONObject(i);
                    // Pairs without a non-negative index are skipped.
                    if (jsPair != null && jsPair.optInt("index", -1) >= 0) {
                        int index = jsPair.optInt("index");
                        pairs.add(new float[]{index, (float) jsPair.optDouble("value", 0)});
                        size = Math.max(size, index + 1);
                    }
                }
                float[] merged = new float[size];
                if (values != null) {
                    System.arraycopy(values, 0, merged, 0, values.length);
                }
                for (float[] pair : pairs) {
                    // Later pairs with the same index overwrite earlier ones. On an identity
                    // matrix, {index 12, value 0.5} leaves the identity with entry 12 set to 0.5.
                    merged[(int) pair[0]] = pair[1];
                }
                values = merged;
            }
            // A floatArray with neither values nor pairs becomes an empty array, which
            // applyUniform never uploads.
            return values != null ? values : new float[0];
        }
        return (float) jsParam.optDouble("value", 0);
    }

    /**
     * Enables or disables the filter; a disabled filter draws its input unchanged.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The parameter of that name, or null.
     */
    public Parameter getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Sets a float parameter; an unknown name is added as a new parameter.
     */
    public void setParameter(String type, String name, float value) {
        Parameter param = parameters.get(name);
        // A parameter added here takes this value as its initial one, so resetParameters returns
        // it to this value.
        if (param == null) {
            param = new Parameter(name, type, value);
            parameters.put(name, param);
        }
        param.value = value;
        scheduleUniform(param);
    }

    /**
     * Sets a matrix or array parameter; an unknown name is added as a new parameter.
     */
    public void setParameter(String type, String name, float[] value) {
        // The caller's array is stored by reference. Later changes to it reach the uniform the
        // next time it is scheduled.
        Parameter param = parameters.get(name);
        if (param == null) {
            param = new Parameter(name, type, value);
            parameters.put(name, param);
        }
        param.value = value;
        scheduleUniform(param);
    }

    /**
     * Puts every parameter back to the value its config gave it.
     */
    public void resetParameters() {
        for (Parameter param : parameters.values()) {
            // Copying again keeps the restored array apart from initial, so the next reset still
            // has the config's values.
            param.value = Parameter.copy(param.initial);
            scheduleUniform(param);
        }
    }

    private void scheduleUniform(final Parameter param) {
        // Before initialization the new value stays in param.value, where onInitialized picks it
        // up.
        if (!isInitialized()) {
            // onInitialized applies every value once the program exists.
            return;
        }
        // The task runs on the GL thread before the next draw, where uniform calls are valid for
        // the current program.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Parameters added by setParameter after initialization still have -1 here, so
                // they are looked up on first use.
                if (param.location < 0) {
                    param.location = GLES20.glGetUniformLocation(getProgram(), param.name);
                }
                applyUniform(param);
            }
        });
    }

    private void applyUniform(Parameter param) {
        // glGetUniformLocation returns -1 for a name the shader lacks, so such parameters are
        // quietly ignored.
        if (param.location < 0 || param.value == null) {
            return;
        }
        if (param.value instanceof Float) {
            GLES20.glUniform1f(param.location, (Float) param.value);
        } else if (param.value instanceof float[]) {
            float[] values = (float[]) param.value;
            // A matrix with fewer than 16 floats falls through to glUniform1fv. Texture parameters
            // hold a String and match neither branch.
            if ("matrix4f".equals(param.type) && values.length >= 16) {
                GLES20.glUniformMatrix4fv(param.location, 1, false, values, 0);
            } else if (values.length > 0) {
                GLES20.glUniform1fv(param.location, values.length, values, 0);
            }
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Built next to the filter's own program so a disabled draw can switch programs without
        // rebuilding anything.
        passThroughProgram = OpenGlUtils.loadProgram(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
        passThroughPosition = GLES20.glGetAttribLocation(passThroughProgram, "position");
        passThroughTextureCoordinate = GLES20.glGetAttribLocation(passThroughProgram, "inputTextureCoordinate");
        passThroughTexture = GLES20.glGetUniformLocation(passThroughProgram, "inputImageTexture");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        for (Parameter param : parameters.values()) {
            // Every parameter is looked up, textures included. Texture parameters are loaded
            // instead of scheduled because their value is an asset id, not a number.
            param.location = GLES20.glGetUniformLocation(getProgram(), param.name);
            if ("texture".equals(param.type)) {
                loadTexture(param);
            } else {
                scheduleUniform(param);
            }
        }
    }

    private void loadTexture(Parameter param) {
        if (assets == null || !(param.value instanceof String)) {
            return;
        }
        VideoEditorFragment.AssetEntry asset = assets.get(param.value);
        // Only assets whose payload is a Bitmap are turned into textures.
        Bitmap bitmap = asset != null && asset.payload instanceof Bitmap ? asset.getBitmap() : null;
        if (bitmap != null && !bitmap.isRecycled()) {
            // Passing NO_TEXTURE creates a new texture. onDestroy deletes it and resets textureId,
            // so the next initialization loads it again.
            param.textureId = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
        }
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Counts up only for parameters actually bound. For example, two loaded texture parameters
        // get units 3 and 4.
        int unit = FIRST_EXTRA_TEXTURE_UNIT;
        for (Parameter param : parameters.values()) {
            if (param.textureId != OpenGlUtils.NO_TEXTURE && param.location >= 0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, param.textureId);
                GLES20.glUniform1i(param.location, unit);
                unit++;
            }
        }
        // Switches back to unit 0 so later binds by the base filter land on the input's unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Before initialization the pass-through program does not exist, so the base draw is used
        // even when the filter is disabled.
        if (enabled || !isInitialized()) {
            super.onDraw(textureId, cubeBuffer, textureBuffer);
            return;
        }
        // Disabled: the input is copied as it is.
        GLES20.glUseProgram(passThroughProgram);
        // Rewinds the buffers because glVertexAttribPointer reads from their current position.
        // Each vertex is 2 floats.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(passThroughPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(passThroughPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(passThroughTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(passThroughTextureCoordinate);
        // Without an input texture, the quad is drawn with whatever is already bound to unit 0.
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(passThroughTexture, 0);
        }
        // Four vertices make the full quad as a triangle strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(passThroughPosition);
        GLES20.glDisableVertexAttribArray(passThroughTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Parameter param : parameters.values()) {
            if (param.textureId != OpenGlUtils.NO_TEXTURE) {
                // Deletes each loaded texture and resets the location, so a later onInitialized
                // looks everything up again.
                GLES20.glDeleteTextures(1, new int[]{param.textureId}, 0);
                param.textureId = OpenGlUtils.NO_TEXTURE;
            }
            param.location = -1;
        }
        // The 0 check keeps a second onDestroy from deleting the program twice.
        if (passThroughProgram != 0) {
            GLES20.glDeleteProgram(passThroughProgram);
            passThroughProgram = 0;
        }
    }
}
