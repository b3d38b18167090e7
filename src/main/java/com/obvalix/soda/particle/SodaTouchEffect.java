/*
 * Draws a textured quad for the touch glow, with touch position, radius, alpha and tint passed to
 * its shader. initShader looks up the uniform locations once. The setters only store values;
 * update pushes them to GL and applies the colour filter and transform, so update must run before
 * draw for new values to appear. draw sets blending for the blend mode, binds the texture and
 * vertex attributes, and draws the quad as a four-vertex strip.
 */
package com.obvalix.soda.particle;

import android.content.Context;
import android.opengl.GLES20;

public class SodaTouchEffect extends com.obvalix.common.gl.QuadSet {
    private float alpha = 1.0F;
    private int alphaLocation = -1;
    /**
     * Touch point in centred, y-up, scaled units, as computed by setDownPos.
     */
    private float[] downPos = new float[2];
    private int downPosLocation = -1;
    private float radius = 0.0F;
    private int radiusLocation = -1;
    private float colorR = 1.0F;
    private float colorG = 1.0F;
    private float colorB = 1.0F;

    public SodaTouchEffect(Context context, boolean hasTexCoords, boolean disableVertexColor, com.obvalix.common.gl.RenderTypes.Blend blendMode) {
        super(context, hasTexCoords, disableVertexColor, blendMode);
        // Starts at alpha 1 with the down position at (0, 0), the quad's centre in these
        // coordinates.
        this.resetState();
    }

    private void resetState() {
        this.alpha = 1.0F;
        this.downPos[0] = 0.0F;
        this.downPos[1] = 0.0F;
    }

    @Override
    public void draw() {
        // Relies on the declaration order of Blend: ordinals 0 and 1 reset blending and 2
        // disables it. Reordering the enum changes how each level blends.
        switch (this.blendMode.ordinal()) {
            case 0:
            case 1:
                com.obvalix.common.gl.RenderState.resetBlending();
                break;
            case 2:
                com.obvalix.common.gl.RenderState.setBlending(false);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,this.texture.getTextureId());
        // Each vertex position is three floats (12 bytes); texture coordinates, when present, are
        // two floats (8 bytes).
        GLES20.glVertexAttribPointer(this.program.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.program.getPositionHandle());
        if(hasTexCoords){
            GLES20.glVertexAttribPointer(this.program.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 8, this.texCoordBuffer);
            GLES20.glEnableVertexAttribArray(this.program.getTexCoordHandle());
        }

        // Four vertices drawn as a triangle strip form the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.program.getPositionHandle());
        // Blending is reset after drawing, whichever mode was chosen above.
        com.obvalix.common.gl.RenderState.resetBlending();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setColor(float r, float g, float b) {
        this.colorR = r;
        this.colorG = g;
        this.colorB = b;
    }

    public void setRadius(float radius) {
        // Stored in scaled units, like the down position, so both uniforms share one unit.
        this.radius = com.obvalix.common.gl.GlUtil.scale(radius);
    }

    /**
     * Converts screen pixels (origin at the top left, y down) to coordinates centred on the quad
     * with y up. On a 1080×1920 quad, a touch at (0, 0) gives offsets (-540, 960) before GlUtil.scale.
     */
    public void setDownPos(float x, float y) {
        this.downPos[0] = com.obvalix.common.gl.GlUtil.scale(x - this.width * 0.5F);
        this.downPos[1] = com.obvalix.common.gl.GlUtil.scale(this.height * 0.5F - y);
    }

    @Override
    protected void initShader() {
        this.program.use();
        this.alphaLocation = this.program.getUniformLocation("uAlpha");
        // uAlpha is set to 1 while the program is in use; update replaces it with the alpha field
        // on each call.
        GLES20.glUniform1f(this.alphaLocation, 1.0F);
        this.radiusLocation = this.program.getUniformLocation("uRadius");
        this.downPosLocation = this.program.getUniformLocation("uDownPos");
    }

    @Override
    public void update() {
        GLES20.glUniform1f(this.alphaLocation, this.alpha);
        GLES20.glUniform1f(this.radiusLocation, this.radius);
        GLES20.glUniform2f(this.downPosLocation, this.downPos[0], this.downPos[1]);
        // The colour filter is enabled and tinted on every update, so a setColor call takes effect
        // at the next update.
        this.colorFilter.enable();
        this.colorFilter.setColor(this.colorR, this.colorG, this.colorB);
        this.applyTransform();
    }
}
