/*
 * Builds a GL program from two raw-resource shader sources: load reads each as UTF-8, compiles
 * both, links and looks up the two attribute handles. Compile and link failures are only logged,
 * so load always finishes, and an attribute missing from the program reads back as -1. Everything
 * but readRaw must run on a thread with a current GL context.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A vertex and a fragment shader read from raw resources, compiled and linked into one program.
 * Its position and texture coordinate handles are the attributes aPosition and aTexCoord.
 */
public class ShaderProgram {
    private static final String TAG = "ShaderProgram";
    private final Context context;
    /**
     * 0 until load runs; glUseProgram(0) then leaves no program current.
     */
    private int programHandle = 0;
    private int positionHandle = -1;
    private int texCoordHandle = -1;

    public ShaderProgram(Context context) {
        this.context = context;
    }

    public void load(int vertexShaderRes, int fragmentShaderRes) {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, readRaw(vertexShaderRes));
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, readRaw(fragmentShaderRes));
        programHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(programHandle, vertexShader);
        GLES20.glAttachShader(programHandle, fragmentShader);
        GLES20.glLinkProgram(programHandle);
        int[] status = new int[1];
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(programHandle));
        }
        // Queried after linking, since attribute locations are only fixed by the link.
        positionHandle = GLES20.glGetAttribLocation(programHandle, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(programHandle, "aTexCoord");
    }

    private int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private String readRaw(int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoded only once all bytes are in, so a multibyte character split across two
            // 1024-byte reads stays whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // An I/O failure while reading becomes an unchecked exception, so load needs no throws
            // clause.
            throw new IllegalStateException("cannot read shader " + resId, e);
        }
    }

    public void use() {
        GLES20.glUseProgram(programHandle);
    }

    public int getProgramHandle() {
        return programHandle;
    }

    public int getUniformLocation(String name) {
        // Looked up on every call rather than cached; -1 means the name is not an active uniform.
        return GLES20.glGetUniformLocation(programHandle, name);
    }

    public int getPositionHandle() {
        return positionHandle;
    }

    public int getTexCoordHandle() {
        return texCoordHandle;
    }
}
