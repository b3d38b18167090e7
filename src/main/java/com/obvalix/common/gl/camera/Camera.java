/*
 * Builds and keeps the projection matrix for a viewport size; getMatrix returns the array itself,
 * which holds identity until setProjection runs.
 */
package com.obvalix.common.gl.camera;

import android.opengl.Matrix;

import com.obvalix.common.gl.GlUtil;
import com.obvalix.common.gl.RenderTypes;

/**
 * Projection of a layer. ORTHO spans the viewport in GL units around the origin, y up;
 * FRUSTUM looks at the same area from a distance.
 */
public class Camera {
    private static final float DEPTH = 10f;
    private RenderTypes.Projection projection = RenderTypes.Projection.ORTHO;
    private final float[] matrix = new float[16];

    public Camera() {
        Matrix.setIdentityM(matrix, 0);
    }

    public void setProjection(RenderTypes.Projection projection, int width, int height) {
        this.projection = projection;
        float halfW = GlUtil.scale(width) * 0.5f;
        float halfH = GlUtil.scale(height) * 0.5f;
        if (projection == RenderTypes.Projection.ORTHO) {
            // For 1080 by 1920: x from -540 to 540, y from -960 to 960, z within plus or minus 10.
            Matrix.orthoM(matrix, 0, -halfW, halfW, -halfH, halfH, -DEPTH, DEPTH);
        } else {
            float[] frustum = new float[16];
            float[] view = new float[16];
            // The near plane at 1 spans a tenth of the half extents and the eye sits at z 10, so
            // at z 0 the view covers the same area as ORTHO; the far plane is at 30.
            Matrix.frustumM(frustum, 0, -halfW / DEPTH, halfW / DEPTH, -halfH / DEPTH, halfH / DEPTH, 1f, 3 * DEPTH);
            Matrix.setLookAtM(view, 0, 0, 0, DEPTH, 0, 0, 0, 0, 1, 0);
            Matrix.multiplyMM(matrix, 0, frustum, 0, view, 0);
        }
    }

    public RenderTypes.Projection getProjection() {
        return projection;
    }

    public float[] getMatrix() {
        return matrix;
    }
}
