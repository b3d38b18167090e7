/*
 * Animates one layer of point-sprite particles around a touch point, moving them by rules that
 * depend on the drag state. initParticleSet creates the particles and fills two buffers:
 * positions, and an (alpha, size) pair per particle. setRadius must come before setCenter, because
 * setCenter scatters the particles on a ring of that radius. On each frame, updateFrame sets the
 * alpha uniform, advances every particle for the current state and refills both buffers, which
 * drawParticles then draws as GL_POINTS. prepare and teardown reassign speeds and headings, which
 * changes how later updates move the particles.
 */
package com.obvalix.soda.particle;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.obvalix.common.core.DragEffect;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class SodaCenterParticleSet extends ParticleSet {
    private float alpha = 1.0F;
    private int alphaLocation = -1;
    private float innerRadius = 0.0F;
    private int particleCount = 0;
    /**
     * Time of the previous update in ms; each frame moves particles by the gap since then, capped
     * at 16 ms.
     */
    private long lastUpdateTime = 0L;
    private float baseRadius = 0.0F;
    private float radiusSpread = 0.0F;
    /**
     * Two floats per particle, alpha then size, uploaded as the aUserAttrib attribute.
     */
    private float[] attribData = null;
    private int attribLocation = 0;
    private FloatBuffer attribBuffer = null;
    private float spawnSpeed = 0.0F;
    private float baseDrift = 0.0F;
    private float baseSpeed = 0.0F;
    private float driftRange = 0.0F;
    private float speedRange = 0.0F;
    private float[] positionData = null;
    private FloatBuffer positionBuffer = null;
    private com.obvalix.common.gl.BatchGeometry particleMesh = new com.obvalix.common.gl.BatchGeometry();
    private float centerX = 0.0F;
    private float centerY = 0.0F;

    public SodaCenterParticleSet(Context context, int count, com.obvalix.common.gl.Texture texture) {
        super(context, count, texture);
        // Distances and speeds are scaled for the device: baseSpeed and speedRange are used by
        // teardown, baseDrift and driftRange by prepare, and radiusSpread and spawnSpeed by
        // spawnParticles.
        this.baseSpeed = com.obvalix.common.gl.GlUtil.scaleForDevice(context, 0.25F);
        this.speedRange = com.obvalix.common.gl.GlUtil.scaleForDevice(context, 0.06F);
        this.driftRange = com.obvalix.common.gl.GlUtil.scaleForDevice(context, 0.07F);
        this.baseDrift = com.obvalix.common.gl.GlUtil.scaleForDevice(context, 0.03F);
        this.radiusSpread = com.obvalix.common.gl.GlUtil.scaleForDevice(context, 1.67F);
        this.spawnSpeed = com.obvalix.common.gl.GlUtil.scaleForDevice(context, 0.117F);
    }

    /**
     * Caps elapsed time so a long pause between frames cannot make particles jump: a 50 ms gap
     * moves them only as far as 16 ms would.
     */
    private long clampElapsed(long elapsed) {
        return elapsed > 16L ? 16L : elapsed;
    }

    /**
     * Particle i writes its values to indices 2i and 2i+1, so attribData must hold at least 2 ×
     * count floats.
     */
    private void fillVertexData(int count, ArrayList<com.obvalix.common.gl.BaseParticle> aliveParticles) {
        for (int i = 0; i < count; ++i) {
            Particle particle = (Particle) aliveParticles.get(i);
            int base = i * 2;
            this.attribData[base + 0] = particle.alpha;
            this.attribData[base + 1] = particle.size;
        }
    }

    /**
     * Moves the particle along its unit direction by per-axis speed × energy factor × elapsed ms;
     * a negative energyBoost moves it backwards along that direction.
     */
    private void advanceParticle(long dt, float energyBoost, Particle particle) {
        particle.x += particle.dirX * particle.speedX * energyBoost * dt;
        particle.y += particle.dirY * particle.speedY * energyBoost * dt;
    }

    /**
     * Puts the particle back on the ring at baseRadius plus its fixed radiusOffset, at a new
     * random angle, hidden (size and alpha 0) until the next update fades it in, and heading
     * outward from the centre.
     */
    private void resetParticle(Particle particle) {
        particle.angle = 6.283186F * super.random.nextFloat();
        particle.radius = this.baseRadius + particle.radiusOffset;
        particle.x = (float) Math.cos(particle.angle) * particle.radius + this.centerX;
        particle.y = (float) Math.sin(particle.angle) * particle.radius + this.centerY;
        particle.alpha = 0.0F;
        particle.size = 0.0F;
        this.computeDirection(particle);
    }

    /**
     * Unit vector from the centre to the particle; a particle exactly at the centre keeps norm 0
     * and gets direction (0, 0) instead of a division by zero.
     */
    private void computeDirection(Particle particle) {
        float distance = (float) Math.hypot(particle.x - this.centerX, particle.y - this.centerY);
        float norm = 0.0F;
        if (Float.compare(distance, norm) != 0) {
            norm = 1.0F / distance;
        }

        particle.dirX = (particle.x - this.centerX) * norm;
        particle.dirY = norm * (particle.y - this.centerY);
    }

    /**
     * Update for state ordinal 1: every particle is turned to its scale-driven heading and moved
     * at unit energy; particles past life 1 keep their last size and alpha and are not respawned.
     */
    private void updateFadeParticles(long now) {
        long dt = this.clampElapsed(now - this.lastUpdateTime);

        for (int i = 0; i < this.particleCount; ++i) {
            Particle particle = (Particle) super.particles.get(i);
            // Normalised age: ms since startTime × lifeRate. A particle whose start is still in
            // the future has negative life and stays hidden.
            float life = (now - particle.startTime) * particle.lifeRate;
            if (life < 0.0F) {
                particle.size = 0.0F;
                particle.alpha = 0.0F;
            } else if (life <= 1.0F) {
                particle.size = this.fadeFactor(life) * particle.baseSize;
                particle.alpha = particle.baseAlpha;
            }

            this.setDirection(particle);
            this.advanceParticle(dt, 1.0F, particle);
        }

    }

    /**
     * Update for state ordinal 0: live particles are pulled toward the ring at baseRadius, and any
     * particle whose life passes 1 respawns with its start time set to now.
     */
    private void updateParticlesWithRespawn(long now) {
        long dt = this.clampElapsed(now - this.lastUpdateTime);

        for (int i = 0; i < this.particleCount; ++i) {
            Particle particle = (Particle) super.particles.get(i);
            float life = (now - particle.startTime) * particle.lifeRate;
            if (life <= 1.0F) {
                if (life < 0.0F) {
                    particle.size = 0.0F;
                    particle.alpha = 0.0F;
                } else {
                    particle.size = this.fadeFactor(life) * particle.baseSize;
                    particle.alpha = particle.baseAlpha;
                }

                float distance = (float) Math.hypot(particle.x - this.centerX, particle.y - this.centerY);
                float gap = this.baseRadius - distance;
                // Example: with baseRadius 100 and distance 80, energy is 1.0 and the particle
                // moves outward; at distance 120 energy is -1.0 and it moves inward, so particles
                // settle on the ring.
                float energy = gap * 0.05F;
                this.advanceParticle(dt, energy, particle);
            } else {
                this.resetParticle(particle);
                particle.startTime = now;
            }
        }

    }

    /**
     * Heading is (-cos θ, sin θ) with θ = scale + angleOffset + π/2, which is (sin(scale +
     * angleOffset), cos(scale + angleOffset)); with scale + angleOffset = 0 it points straight up,
     * (0, 1). Changing scale swings all particles together.
     */
    private void setDirection(Particle particle) {
        particle.dirX = -(float) Math.cos(this.scale + particle.angleOffset + 1.570796F);
        particle.dirY = (float) Math.sin(this.scale + particle.angleOffset + 1.570796F);
    }

    /**
     * Size envelope over normalised life: a ramp from 0 to 1 over the first 10%, then 1 up to 70%.
     * After that it falls linearly to 0 at life 1 in state NONE and stays at 1 in other states.
     * Example: life 0.05 gives 0.5; life 0.85 in NONE gives 0.5.
     */
    private float fadeFactor(float progress) {
        float alpha = 1.0F;
        if (progress < 0.1F) {
            alpha = progress / 0.1F;
        } else if (!(progress < 0.7F)) {
            if (state == DragEffect.State.NONE) {
                alpha = (1.0F - progress) / 0.3F;
            }
        }

        return alpha;
    }

    /**
     * Update for state ordinal 2: same fading as ordinal 1, but each particle keeps its current
     * direction instead of being turned.
     */
    private void updateFadeOnly(long now) {
        long dt = this.clampElapsed(now - this.lastUpdateTime);

        for (int i = 0; i < this.particleCount; ++i) {
            Particle particle = (Particle) super.particles.get(i);
            float life = (now - particle.startTime) * particle.lifeRate;
            if (life < 0.0F) {
                particle.size = 0.0F;
                particle.alpha = 0.0F;
            } else if (life <= 1.0F) {
                particle.size = this.fadeFactor(life) * particle.baseSize;
                particle.alpha = particle.baseAlpha;
            }

            this.advanceParticle(dt, 1.0F, particle);
        }

    }

    /**
     * Must run after createParticles, because both arrays are filled from the particle list and
     * then copied into buffers rewound to position 0 for glVertexAttribPointer.
     */
    private void initBuffers() {
        this.positionData = this.particleMesh.createVertices(this.particleCount, 2, 1);
        this.attribData = new float[this.particleCount * 2];
        com.obvalix.common.gl.GeometryUpdater.updatePositions(this.particleMesh, this.particleCount, super.particles);
        this.fillVertexData(this.particleCount, super.particles);
        this.positionBuffer = com.obvalix.common.gl.GlUtil.createFloatBuffer(this.positionData);
        this.attribBuffer = com.obvalix.common.gl.GlUtil.createFloatBuffer(this.attribData);
        this.positionBuffer.put(this.positionData).position(0);
        this.attribBuffer.put(this.attribData).position(0);
    }

    private void createParticles() {
        for (int i = 0; i < this.particleCount; ++i) {
            Particle particle = new Particle(i);
            particle.baseSize = super.getParticleSize();
            // nextInt(4) gives 0 to 3, so baseAlpha is 0.2, 0.4, 0.6 or 0.8.
            particle.baseAlpha = 0.2F * (super.random.nextInt(4) + 1);
            particle.alpha = particle.baseAlpha;
            // Turns elapsed ms into a fraction of life; for example, an 800 ms lifetime gives
            // 0.00125 per ms.
            particle.lifeRate = 1.0F / this.getLifetime();
            super.particles.add(particle);
        }

    }

    /**
     * Scatters all particles on a ring with random angles and radial offsets in [-radiusSpread/2,
     * radiusSpread/2). The first third start now; the rest start up to 699 ms later. With 8 particles,
     * 2 start immediately and 6 are staggered.
     */
    private void spawnParticles() {
        long nowMs = System.currentTimeMillis();
        int threshold = this.particleCount / 3;

        for (int i = 0; i < this.particleCount; ++i) {
            Particle particle = (Particle) super.particles.get(i);
            particle.angle = 6.283185F * super.random.nextFloat();
            particle.radiusOffset = (super.random.nextFloat() - 0.5F) * this.radiusSpread;
            particle.radius = this.innerRadius + particle.radiusOffset;
            particle.x = (float) Math.cos(particle.angle) * particle.radius + this.centerX;
            particle.y = (float) Math.sin(particle.angle) * particle.radius + this.centerY;
            this.computeDirection(particle);
            particle.baseSpeed = this.spawnSpeed;
            particle.speedX = particle.baseSpeed;
            particle.speedY = particle.baseSpeed;
            if (i < threshold) {
                particle.startTime = nowMs;
            } else {
                particle.startTime = super.random.nextInt(700) + nowMs;
            }
        }

        // Restarts the frame clock so the first update after spawning measures from the spawn
        // time.
        this.lastUpdateTime = System.currentTimeMillis();
    }

    private void updateParticles() {
        long now = System.currentTimeMillis();
        // Relies on the declaration order of DragEffect.State: ordinal 0 respawns, 1 rotates and
        // fades, and 2 only fades.
        switch (this.state.ordinal()) {
            case 0:
                this.updateParticlesWithRespawn(now);
                break;
            case 1:
                this.updateFadeParticles(now);
                break;
            case 2:
                this.updateFadeOnly(now);
                break;
            default:
                Log.d("quilt CenterParticleSet", "updateParticles() mAnimMode is not set");
        }

        // Recorded after the update so the next frame's elapsed time is measured from this one.
        this.lastUpdateTime = now;
    }

    @Override
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setRadius(float radius) {
        // innerRadius is the spawn radius, so a new radius affects where particles start only once
        // setCenter spawns them again.
        this.baseRadius = com.obvalix.common.gl.GlUtil.scale(radius);
        this.innerRadius = this.baseRadius;
    }

    @Override
    public void setCenter(float downPosX, float downPosY) {
        // Moves the origin to the centre of the width × height area with y pointing up; only the
        // touch coordinates go through GlUtil.scale. Each call scatters every particle again
        // around the new centre.
        this.centerX = com.obvalix.common.gl.GlUtil.scale(downPosX) - this.width * 0.5F;
        this.centerY = this.height * 0.5F - com.obvalix.common.gl.GlUtil.scale(downPosY);
        this.spawnParticles();
    }

    @Override
    public void bindShaderLocations() {
        com.obvalix.common.gl.ShaderProgram program = getProgram();
        this.attribLocation = GLES20.glGetAttribLocation(program.getProgramHandle(), "aUserAttrib");
        this.alphaLocation = program.getUniformLocation("uAlpha");
        // uAlpha starts at 1; updateFrame overwrites it with the alpha field on every frame.
        GLES20.glUniform1f(this.alphaLocation, 1.0F);
    }

    @Override
    protected void initParticleSet() {
        this.particleCount = getParticleCount();
        this.createParticles();
        this.initBuffers();
        this.lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    protected void drawParticles() {
        com.obvalix.common.gl.ShaderProgram program = this.getProgram();
        // A stride of 8 bytes is two floats: x, y for positions and alpha, size for aUserAttrib.
        GLES20.glVertexAttribPointer(program.getPositionHandle(), 2, GLES20.GL_FLOAT, false, 8, this.positionBuffer);
        GLES20.glEnableVertexAttribArray(program.getPositionHandle());
        GLES20.glVertexAttribPointer(this.attribLocation, 2, GLES20.GL_FLOAT, false, 8, this.attribBuffer);
        GLES20.glEnableVertexAttribArray(this.attribLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.getTexture().getTextureId());
        // Draws one point per particle, using the positions and (alpha, size) pairs bound above.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, this.particleCount);
        GLES20.glDisableVertexAttribArray(program.getPositionHandle());
        GLES20.glDisableVertexAttribArray(this.attribLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    protected void updateFrame() {
        // Particles are advanced before their positions and attributes are copied, so
        // drawParticles shows this frame's state.
        GLES20.glUniform1f(this.alphaLocation, this.alpha);
        this.updateParticles();
        com.obvalix.common.gl.GeometryUpdater.updatePositions(this.particleMesh, this.particleCount, super.particles);
        this.positionBuffer.put(this.positionData).position(0);
        this.fillVertexData(this.particleCount, super.particles);
        this.attribBuffer.put(this.attribData).position(0);
    }

    @Override
    void prepare() {
        for (int i = 0; i < this.particleCount; ++i) {
            Particle particle = (Particle) super.particles.get(i);
            // angleOffset lies in [-0.15π, 0.15π), about ±27°, spreading the headings around the
            // shared scale-driven angle.
            particle.angleOffset = 3.141593F * (0.3F * (super.random.nextFloat() - 0.5F));
            this.setDirection(particle);
            // Both axes get the same drift speed, baseDrift plus up to driftRange.
            particle.speedY = particle.speedX = super.random.nextFloat() * this.driftRange + this.baseDrift;
        }

    }

    @Override
    void teardown() {
        for (int i = 0; i < this.particleCount; ++i) {
            Particle particle = (Particle) super.particles.get(i);
            // Restores the faster movement speed, baseSpeed plus up to speedRange, on both axes.
            particle.speedY = particle.speedX = this.baseSpeed + super.random.nextFloat() * this.speedRange;
        }

    }
}
