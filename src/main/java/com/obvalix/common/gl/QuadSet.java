/*
 * Base of a single textured quad layer: setProgram also builds the RenderState holding the quad's
 * model matrix, createMesh builds direct vertex and texture coordinate buffers, and loadTexture
 * uploads the bitmap through Texture. setProgram must run before update, because applyTransform
 * uses the RenderState it makes.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.obvalix.common.graphics.RenderLayer;

import java.nio.FloatBuffer;

/**
 * A textured quad. Subclasses find their uniforms in initShader(), set them in update() (ending
 * with applyTransform()) and draw the quad in draw().
 */
public abstract class QuadSet extends RenderLayer {
    protected Texture texture;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;
    protected final boolean hasTexCoords;
    protected final RenderTypes.Blend blendMode;
    protected RenderState transform;
    protected float depth = 0;
    protected final ColorFilter colorFilter = new ColorFilter();

    /** Scales the colour of the quad through the uColorFilterEnabled and uColorFilter uniforms. */
    public class ColorFilter {
        public void enable() {
            // The location is looked up on every call, and glUniform only reaches this program
            // while it is the current one.
            GLES20.glUniform1i(program.getUniformLocation("uColorFilterEnabled"), 1);
        }

        public void setColor(float r, float g, float b) {
            GLES20.glUniform3f(program.getUniformLocation("uColorFilter"), r, g, b);
        }
    }

    /** The quads carry no vertex colours, so disableVertexColor changes nothing. */
    public QuadSet(Context context, boolean hasTexCoords, boolean disableVertexColor, RenderTypes.Blend blendMode) {
        super(context);
        this.hasTexCoords = hasTexCoords;
        this.blendMode = blendMode;
    }

    @Override
    public void setProgram(ShaderProgram program) {
        // A new RenderState on every call, so changing the program also resets the model matrix to
        // identity.
        transform = new RenderState(program);
        super.setProgram(program);
    }

    /**
     * A w by h quad centred on (x, y), in screen pixels, at depth z, as a triangle strip:
     * bottom left, bottom right, top left, top right.
     */
    public void createMesh(RenderTypes.Shape shape, float x, float y, float w, float h, float z) {
        float left = GlUtil.scale(x - w * 0.5f);
        float right = GlUtil.scale(x + w * 0.5f);
        float bottom = GlUtil.scale(y - h * 0.5f);
        float top = GlUtil.scale(y + h * 0.5f);
        // For x 100, y 50, w 40, h 20: left 80, right 120, bottom 40, top 60; three floats a
        // vertex, x, y and z.
        vertexBuffer = GlUtil.createFloatBuffer(new float[] {
                left, bottom, z, right, bottom, z, left, top, z, right, top, z});
        // v is 1 at the bottom and 0 at the top, so the bitmap's top row lands at the top of the
        // quad.
        texCoordBuffer = GlUtil.createFloatBuffer(new float[] {0, 1, 1, 1, 0, 0, 1, 0});
    }

    public void setDepthLevel(RenderTypes.DepthLevel level) {
        depth = level.depth;
    }

    /** Uploads the bitmap as the quad's texture, on the GL thread, and recycles it if asked. */
    public void loadTexture(Bitmap bitmap, boolean mipmap, boolean recycle) {
        texture = new Texture(bitmap, mipmap);
        // Asking for the id forces the upload now, before the bitmap can be recycled below; this
        // has to run on the GL thread.
        texture.getTextureId();
        if (recycle) {
            bitmap.recycle();
        }
    }

    /** Frees the current texture and loads the bitmap in its place. */
    public void replaceTexture(Bitmap bitmap, boolean mipmap, boolean recycle) {
        if (texture != null) {
            texture.delete();
        }
        loadTexture(bitmap, mipmap, recycle);
    }

    protected void applyTransform() {
        transform.apply();
    }
}
