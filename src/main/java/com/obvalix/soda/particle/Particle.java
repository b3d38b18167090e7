/*
 * Mutable per-particle state the sets rewrite each frame: besides the inherited position and size,
 * base size and alpha, direction, speeds, ring angle and radius with offsets, and start time with
 * life rate.
 */
package com.obvalix.soda.particle;

import com.obvalix.common.gl.BaseParticle;

/**
 * One particle of the soda sets: its look, motion and life.
 */
public class Particle extends BaseParticle {
    public float alpha;
    public float baseSize;
    public float baseAlpha;
    public float dirX;
    public float dirY;
    public float speedX;
    public float speedY;
    public float baseSpeed;
    public float angle;
    public float angleOffset;
    public float radius;
    public float radiusOffset;
    public long startTime;
    public float lifeRate;

    public Particle(int index) {
        super(index);
    }
}
