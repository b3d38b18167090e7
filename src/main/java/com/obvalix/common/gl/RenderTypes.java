/*
 * Enum holders for blend mode, projection, depth level and mesh shape; DepthLevel carries the
 * depth that QuadSet copies.
 */
package com.obvalix.common.gl;

public final class RenderTypes {
    public enum Blend {
        TRANPARENT
    }

    public enum Projection {
        ORTHO, FRUSTUM
    }

    public enum DepthLevel {
        LOW_LEVEL_DEPTH(1f);

        public final float depth;

        DepthLevel(float depth) {
            this.depth = depth;
        }
    }

    public enum Shape {
        PLANE
    }

    private RenderTypes() {
    }
}
