/*
 * Particle state every particle set shares; index is fixed at construction and picks the stretch
 * of the vertex array this particle writes.
 */
package com.obvalix.common.gl;

/**
 * What GeometryUpdater reads of a particle: its slot, centre and size.
 */
public class BaseParticle {
    public final int index;
    public float x;
    public float y;
    public float size;

    public BaseParticle(int index) {
        this.index = index;
    }
}
