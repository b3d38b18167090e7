/*
 * Base of a particle layer: holds the particle list, a shared Random, the texture and emitter, and
 * the size and lifetime ranges subclasses sample from. setSize rebuilds the set through onReset
 * then initParticleSet; each frame update runs onFrame then updateFrame, and draw hands off to
 * drawParticles. setPosition moves the emitter and passes the point on to the subclass through
 * setCenter.
 */
package com.obvalix.common.gl;

import android.content.Context;

import com.obvalix.common.graphics.RenderLayer;

import java.util.ArrayList;
import java.util.Random;

/**
 * A set of particles sharing one texture. Subclasses build the particles in initParticleSet(),
 * move them in updateFrame() and draw them in drawParticles(), once a frame.
 */
public abstract class ParticleSystem extends RenderLayer {
    /**
     * Filled by initParticleSet and emptied on every setSize, so no particle object lives through
     * a resize.
     */
    protected final ArrayList<BaseParticle> particles = new ArrayList<BaseParticle>();
    protected final Random random = new Random();
    private final int particleCount;
    private final Texture texture;
    private final Emitter emitter = new Emitter();
    private float minSize = 0;
    private float maxSize = 0;
    private long minLifetime = 0;
    private long maxLifetime = 0;

    /** Where the particles come from: the emitter's position, and its size, that of the largest particle. */
    public class Emitter {
        public float x;
        public float y;

        /**
         * An inner class, so this reads the enclosing system's largest size at the time of the
         * call.
         */
        public float getSize() {
            return getQuadSize();
        }
    }

    public ParticleSystem(Context context, int count, Texture texture) {
        super(context);
        this.particleCount = count;
        this.texture = texture;
    }

    public int getParticleCount() {
        return particleCount;
    }

    public Texture getTexture() {
        return texture;
    }

    public Emitter getEmitter() {
        return emitter;
    }

    public void setSizeRange(float min, float max) {
        minSize = min;
        maxSize = max;
    }

    public void setLifetimeRange(long min, long max) {
        minLifetime = min;
        maxLifetime = max;
    }

    /** A random size in the size range. */
    public float getParticleSize() {
        // Range 4 to 12 with nextFloat 0.25 gives 4 + 0.25 * 8 = 6; a reversed range samples
        // between max and min instead.
        return minSize + random.nextFloat() * (maxSize - minSize);
    }

    /** A random lifetime in milliseconds in the lifetime range. */
    public long getLifetime() {
        // The scaled fraction is truncated to whole milliseconds, e.g. 500 to 1500 with 0.5 gives
        // 1000.
        return minLifetime + (long) (random.nextFloat() * (maxLifetime - minLifetime));
    }

    /** The largest particle size. */
    public float getQuadSize() {
        return maxSize;
    }

    /** Sizes the set to the viewport and builds its particles afresh. */
    public void setSize(int w, int h) {
        // width and height are RenderLayer fields in GL units, which equal pixels here.
        width = GlUtil.scale(w);
        height = GlUtil.scale(h);
        // Emptied before onReset, so the subclass rebuilds from an empty list.
        particles.clear();
        onReset();
        initParticleSet();
    }

    public void setPosition(float x, float y) {
        emitter.x = x;
        emitter.y = y;
        setCenter(x, y);
    }

    @Override
    protected void initShader() {
        program.use();
        bindShaderLocations();
    }

    @Override
    public void update() {
        onFrame();
        updateFrame();
    }

    @Override
    public void draw() {
        drawParticles();
    }

    public abstract void setAlpha(float alpha);

    public abstract void setRadius(float radius);

    public abstract void setCenter(float x, float y);

    public abstract void bindShaderLocations();

    protected abstract void initParticleSet();

    protected abstract void updateFrame();

    protected abstract void drawParticles();

    protected abstract void onFrame();

    protected abstract void onReset();

    /** Hook of an unlock; the base class itself does not call it. */
    protected abstract void onUnlock();
}
