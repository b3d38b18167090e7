// Textured quad particle vertex shader (aUserAttrib = alpha).
attribute vec2 aPosition;
attribute vec2 aTexCoord;
attribute float aUserAttrib;
uniform mat4 uProjection;
uniform mat4 uModel;
varying vec2 vTexCoord;
varying float vAlpha;

void main() {
    vTexCoord = aTexCoord;
    vAlpha = aUserAttrib;
    gl_Position = uProjection * uModel * vec4(aPosition, 0.0, 1.0);
}
