// Solid shape fragment shader: texture rgb, alpha = uAlpha (premultiplied).
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
varying vec2 vTexCoord;

void main() {
    gl_FragColor = vec4(texture2D(uTexture, vTexCoord).rgb * uAlpha, uAlpha);
}
