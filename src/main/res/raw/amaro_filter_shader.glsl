#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES texture;
varying vec2 v_TexCoordinate;
void main () {
    vec4 color = texture2D(texture, v_TexCoordinate);
    // Warm, slightly brighter and faded tones, darker towards the corners.
    vec3 warm = color.rgb * vec3(1.08, 1.02, 0.90) + vec3(0.04, 0.03, 0.0);
    float d = distance(v_TexCoordinate, vec2(0.5, 0.5));
    warm *= 1.0 - 0.35 * smoothstep(0.35, 0.8, d);
    gl_FragColor = vec4(clamp(warm, 0.0, 1.0), color.a);
}
