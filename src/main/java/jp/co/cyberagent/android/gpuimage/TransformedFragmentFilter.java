package jp.co.cyberagent.android.gpuimage;

import com.garralix.android.fragments.VideoEditorFragment;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A fragment filter drawn through the transform vertex shader, so one program both places and
 * colours the picture. It takes the parameters of both configs; the transform config may be null.
 */
public class TransformedFragmentFilter extends JsonShaderFilter {

    public TransformedFragmentFilter(String vertexCode, String fragmentCode, JSONObject config, JSONObject transformConfig,
              HashMap<String, VideoEditorFragment.AssetEntry> assets) {
        super(vertexCode, fragmentCode, config, assets);
        addParameters(transformConfig);
    }
}
