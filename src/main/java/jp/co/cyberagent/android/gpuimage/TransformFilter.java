package jp.co.cyberagent.android.gpuimage;

import org.json.JSONObject;

/**
 * The editor's "transform" filter: its config code is a vertex shader (moving and scaling the
 * picture through its matrix parameters), paired with a pass-through fragment shader.
 */
public class TransformFilter extends JsonShaderFilter {

    public TransformFilter(String vertexCode, JSONObject config) {
        super(vertexCode, PASS_THROUGH_FRAGMENT_SHADER, config, null);
    }
}
