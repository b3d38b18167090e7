/*
 * Static helpers for unit conversion and for wrapping arrays in direct, native-order NIO buffers,
 * the form GL vertex calls read.
 */
package com.obvalix.common.gl;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class GlUtil {
    private GlUtil() {
    }

    /** Multiplies a value given in dp by the display density. */
    public static float scaleForDevice(Context context, float value) {
        // For example 24 dp at density 2.0 gives 48.
        return value * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Screen pixels to GL units. The orthographic camera spans the viewport in pixels (see
     * camera.Camera), so one GL unit is one pixel.
     */
    public static float scale(float pixels) {
        return pixels;
    }

    public static FloatBuffer createFloatBuffer(float[] values) {
        // Four bytes a float (two a short below); position goes back to 0 because put moved it to
        // the end, and GL reads from the current position.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public static ShortBuffer createShortBuffer(short[] values) {
        ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
