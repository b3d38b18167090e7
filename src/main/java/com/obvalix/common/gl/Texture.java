/*
 * Uploads a bitmap as a GL texture on first use and again after the GL context changes, by
 * comparing the context count stored at the last upload with a static count that BaseRenderer
 * raises in onSurfaceCreated.
 */
package com.obvalix.common.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A bitmap that becomes a GL texture the first time its id is asked for in each GL context, which
 * must happen on the GL thread.
 */
public class Texture {
    /** The GL contexts made so far: a texture uploaded in an earlier one is gone with it. */
    private static int contexts = 0;
    private final Bitmap bitmap;
    private final boolean mipmap;
    private int textureId = 0;
    /**
     * Value of contexts at the last upload; a different value means the old id belongs to a
     * context that is gone.
     */
    private int uploadedIn = 0;

    public Texture(Bitmap bitmap, boolean mipmap) {
        this.bitmap = bitmap;
        this.mipmap = mipmap;
    }

    /** A new GL context is current: every texture uploads its bitmap again when next asked. */
    public static void onNewContext() {
        contexts++;
    }

    public int getTextureId() {
        // Uploaded in context 1, then the surface is recreated so contexts is 2: the old id is not
        // deleted, since it went with its context, and a fresh one is generated.
        if (textureId == 0 || uploadedIn != contexts) {
            uploadedIn = contexts;
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    mipmap ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            if (mipmap) {
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            }
            // Unbound so that later texture calls elsewhere cannot change this texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        return textureId;
    }

    /** Frees the GL texture, if it was made. */
    public void delete() {
        // The bitmap is kept, so a later getTextureId uploads it again.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = 0;
        }
    }
}
