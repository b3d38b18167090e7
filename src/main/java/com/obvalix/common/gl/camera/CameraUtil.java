/*
 * Static depth helper; e.g. depth 1 becomes z -1, behind the z 0 plane.
 */
package com.obvalix.common.gl.camera;

public final class CameraUtil {
    private CameraUtil() {
    }

    /** A depth level as a z coordinate: the deeper, the farther from the camera. */
    public static float toZ(float depth) {
        return -depth;
    }
}
