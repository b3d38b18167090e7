/*
 * Allocates flat arrays sized for a fixed particle count and records their layout in
 * package-private fields, which GeometryUpdater reads to find each particle's slice.
 */
package com.obvalix.common.gl;

/**
 * Keeps the vertex, texture coordinate and index arrays of a particle batch, so GeometryUpdater can
 * rewrite them in place.
 */
public class BatchGeometry {
    float[] vertices;
    float[] texCoords;
    int components;
    int vertsPerParticle;
    int texComponents;

    public float[] createVertices(int count, int components, int vertsPerParticle) {
        this.components = components;
        this.vertsPerParticle = vertsPerParticle;
        vertices = new float[count * components * vertsPerParticle];
        return vertices;
    }

    public float[] createTexCoords(int count, int components, int vertsPerParticle) {
        texComponents = components;
        texCoords = new float[count * components * vertsPerParticle];
        return texCoords;
    }

    /** Two triangles a quad, over the quad's four vertices in triangle strip order. */
    public short[] createIndices(int count, int indicesPerQuad) {
        short[] indices = new short[count * indicesPerQuad];
        final short[] quad = {0, 1, 2, 2, 1, 3};
        for (int i = 0; i < indices.length; i++) {
            // With six indices a quad, quad 1 gives 4, 5, 6, 6, 5, 7. i % indicesPerQuad indexes
            // the six-entry pattern, so indicesPerQuad must not exceed 6, and an index above 32767
            // wraps when cast to short.
            indices[i] = (short) ((i / indicesPerQuad) * 4 + quad[i % indicesPerQuad]);
        }
        return indices;
    }
}
