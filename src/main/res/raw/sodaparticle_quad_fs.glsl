// Textured quad particle fragment shader (premultiplied alpha).
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
varying vec2 vTexCoord;
varying float vAlpha;

void main() {
    gl_FragColor = texture2D(uTexture, vTexCoord) * (vAlpha * uAlpha);
}
