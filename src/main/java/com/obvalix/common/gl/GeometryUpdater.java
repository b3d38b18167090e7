/*
 * Static helpers that fill a BatchGeometry's arrays from particles. Positions set only x and y of
 * each vertex, so any further components, such as z, keep what was there.
 */
package com.obvalix.common.gl;

import java.util.List;

/**
 * Writes particles into a BatchGeometry: a point at the particle's centre, or a quad of its size
 * around it, with corners in the order bottom left, bottom right, top left, top right.
 */
public final class GeometryUpdater {
    private static final float[] CORNERS = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
    private static final float[] TEX_CORNERS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private GeometryUpdater() {
    }

    public static void updatePositions(BatchGeometry geometry, int count, List<BaseParticle> particles) {
        final int stride = geometry.components * geometry.vertsPerParticle;
        for (int i = 0; i < count; i++) {
            BaseParticle p = particles.get(i);
            // Each particle writes at its own index slot, not at its list position, so the list
            // may be reordered; only its first count entries are written.
            int base = p.index * stride;
            // With a single vertex the particle is a point at its centre, so size is 0; with four,
            // offsets of plus or minus half the size make the quad, e.g. size 10 at (100, 50)
            // spans x 95 to 105 and y 45 to 55.
            float size = geometry.vertsPerParticle == 1 ? 0 : GlUtil.scale(p.size);
            for (int v = 0; v < geometry.vertsPerParticle; v++) {
                int at = base + v * geometry.components;
                geometry.vertices[at] = p.x + size * CORNERS[v * 2];
                geometry.vertices[at + 1] = p.y + size * CORNERS[v * 2 + 1];
            }
        }
    }

    public static void setupTexCoords(BatchGeometry geometry, int count) {
        for (int i = 0; i < count * 4; i++) {
            int at = i * geometry.texComponents;
            // Four vertices a particle, cycling through the corner table; v runs from 1 at the
            // bottom to 0 at the top.
            geometry.texCoords[at] = TEX_CORNERS[(i % 4) * 2];
            geometry.texCoords[at + 1] = TEX_CORNERS[(i % 4) * 2 + 1];
        }
    }
}
