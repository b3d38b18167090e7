// Background fragment shader: lock-screen image with a soft-edged hole of radius uRadius at uDownPos.
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
uniform float uRadius;
uniform vec2 uDownPos;
uniform int uColorFilterEnabled;
uniform vec3 uColorFilter;
varying vec2 vTexCoord;
varying vec2 vPosition;

void main() {
    vec4 color = texture2D(uTexture, vTexCoord);
    if (uColorFilterEnabled != 0) {
        color.rgb = min(color.rgb * uColorFilter, vec3(1.0));
    }
    float mask = smoothstep(uRadius - 4.0, uRadius, distance(vPosition, uDownPos));
    gl_FragColor = color * (mask * uAlpha);
}
