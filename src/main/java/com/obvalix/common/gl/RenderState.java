/*
 * Model matrix of one program, built up with translate and scale and sent to uModel by apply, plus
 * static helpers that set GL blending and depth testing. The Matrix calls post-multiply, so the
 * last one made acts first on the vertices; loadIdentity starts over.
 */
package com.obvalix.common.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * The model transform of what a program draws next, and the GL blending state.
 */
public class RenderState {
    private final ShaderProgram program;
    private final float[] model = new float[16];

    public RenderState(ShaderProgram program) {
        this.program = program;
        loadIdentity();
    }

    public void loadIdentity() {
        Matrix.setIdentityM(model, 0);
    }

    public void translate(float x, float y, float z) {
        Matrix.translateM(model, 0, x, y, z);
    }

    public void scale(float x, float y, float z) {
        Matrix.scaleM(model, 0, x, y, z);
    }

    /** Hands the transform to the program's uModel uniform. */
    public void apply() {
        GLES20.glUniformMatrix4fv(program.getUniformLocation("uModel"), 1, false, model, 0);
    }

    /** Back to the state the renderer sets up: alpha blending over a depth-tested scene. */
    public static void resetBlending() {
        // Colour blends by source alpha; alpha adds the source to the destination's remaining
        // share, e.g. source 0.5 over 0.5 gives 0.5 + 0.5 * 0.5 = 0.75.
        setBlending(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, true);
    }

    public static void setBlending(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha, boolean depthTest) {
        // This overload always switches blending on; only setBlending(false) turns it off.
        setBlending(true);
        GLES20.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha);
        if (depthTest) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        } else {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }
    }

    public static void setBlending(boolean enabled) {
        if (enabled) {
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
