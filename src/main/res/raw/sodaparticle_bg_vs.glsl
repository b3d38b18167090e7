// Full-screen background quad vertex shader; passes world-space xy to the fragment shader.
attribute vec3 aPosition;
attribute vec2 aTexCoord;
uniform mat4 uProjection;
uniform mat4 uModel;
varying vec2 vTexCoord;
varying vec2 vPosition;

void main() {
    vec4 world = uModel * vec4(aPosition, 1.0);
    vTexCoord = aTexCoord;
    vPosition = world.xy;
    gl_Position = uProjection * world;
}
