#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES texture;
varying vec2 v_TexCoordinate;
void main () {
    vec2 o = vec2(0.004, 0.004);
    vec4 color = texture2D(texture, v_TexCoordinate);
    // Adds a soft glow from the bright parts of the neighbouring pixels.
    vec4 sum = texture2D(texture, v_TexCoordinate + vec2(o.x, 0.0))
             + texture2D(texture, v_TexCoordinate - vec2(o.x, 0.0))
             + texture2D(texture, v_TexCoordinate + vec2(0.0, o.y))
             + texture2D(texture, v_TexCoordinate - vec2(0.0, o.y));
    vec3 bright = max(sum.rgb * 0.25 - vec3(0.6), vec3(0.0));
    gl_FragColor = vec4(clamp(color.rgb + bright * 1.5, 0.0, 1.0), color.a);
}
