/*
 * Base for one GL drawing pass: a subclass is given a shader program, a projection and optionally
 * a blend setup, and render() then binds them and calls the subclass's update and draw each frame.
 * setProgram runs initShader at once, so a program must be set before the first render, and
 * setting another one runs initShader again. The camera belongs to the layer, and only its matrix
 * reaches the shader, as uProjection.
 */
package com.obvalix.common.graphics;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.gl.GlUtil;
import com.obvalix.common.gl.RenderState;
import com.obvalix.common.gl.RenderTypes;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.gl.camera.Camera;

/**
 * Something drawn with one shader program under one camera: a quad or a particle set.
 */
public abstract class RenderLayer {
    protected Context context;
    /** The viewport in GL units. */
    protected float width;
    protected float height;
    protected ShaderProgram program;
    protected final Camera camera = new Camera();
    private boolean visible = true;
    /**
     * Null until setBlendFunc is called; while null, render leaves the GL blend state as earlier
     * drawing left it.
     */
    private int[] blendFunc;
    private boolean depthTest;

    public RenderLayer(Context context) {
        this.context = context;
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    public void setProgram(ShaderProgram program) {
        this.program = program;
        initShader();
    }

    public ShaderProgram getProgram() {
        return program;
    }

    public void setProjection(RenderTypes.Projection projection, int w, int h) {
        // Width and height go through GlUtil.scale, while the camera below gets the raw pixel
        // size.
        width = GlUtil.scale(w);
        height = GlUtil.scale(h);
        camera.setProjection(projection, w, h);
    }

    public void setBlendFunc(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha, boolean depthTest) {
        blendFunc = new int[] {srcRGB, dstRGB, srcAlpha, dstAlpha};
        this.depthTest = depthTest;
    }

    /** One frame of the layer, when it is shown: program, blending, projection, update, draw. */
    public void render() {
        // A hidden layer neither binds its program nor runs update, so nothing it animates
        // advances while hidden.
        if (!visible) {
            return;
        }
        program.use();
        if (blendFunc != null) {
            RenderState.setBlending(blendFunc[0], blendFunc[1], blendFunc[2], blendFunc[3], depthTest);
        }
        GLES20.glUniformMatrix4fv(program.getUniformLocation("uProjection"), 1, false, camera.getMatrix(), 0);
        update();
        draw();
    }

    /** Finds the program's locations once it is set. */
    protected abstract void initShader();

    public abstract void update();

    public abstract void draw();
}
