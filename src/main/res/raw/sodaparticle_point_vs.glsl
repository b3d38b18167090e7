// Point-sprite particle vertex shader (aUserAttrib.x = alpha, .y = size in px).
attribute vec2 aPosition;
attribute vec2 aUserAttrib;
uniform mat4 uProjection;
varying float vAlpha;

void main() {
    vAlpha = aUserAttrib.x;
    gl_PointSize = aUserAttrib.y;
    gl_Position = uProjection * vec4(aPosition, 0.0, 1.0);
}
