// Point-sprite particle fragment shader (premultiplied alpha).
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;
varying float vAlpha;

void main() {
    gl_FragColor = texture2D(uTexture, gl_PointCoord) * (vAlpha * uAlpha);
}
