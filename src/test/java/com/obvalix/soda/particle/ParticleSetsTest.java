/*
 * Tests each particle set's motion in the drag states NONE, CANCEL and UNLOCK by building sets
 * directly, placing particles by hand, stepping one frame and checking positions, sizes and
 * directions; one test drives all sets through a Host instead. Private fields are read with
 * Host.field, and sharing the package lets the tests call teardown.
 */
package com.obvalix.soda.particle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.obvalix.common.core.DragEffect;
import com.obvalix.common.gl.RenderTypes;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.gl.Texture;
import com.obvalix.common.graphics.RenderLayer;
import com.obvalix.soda.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How each particle set moves its particles in each drag state. */
@RunWith(RobolectricTestRunner.class)
public class ParticleSetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One small texture shared by every set built here.
     */
    private final Texture texture = new Texture(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), true);

    @Test
    public void everySetMovesItsParticlesDuringADrag() {
        Host host = new Host(100, 500).surface();
        host.touch(MotionEvent.ACTION_DOWN, 540, 1500);
        host.frames(3);
        List<RenderLayer> sets = new ArrayList<RenderLayer>();
        List<float[]> before = new ArrayList<float[]>();
        for (String name : new String[] {"particleField", "shardLayer", "glowLayer", "sparkLayer"}) {
            for (RenderLayer set : ((ParticleLayer) Host.field(host.renderer, name)).getLayers()) {
                sets.add(set);
                // Positions are taken after the down and three frames, so the check below sees
                // only what the move and two frames change.
                before.add(positions(set));
            }
        }
        host.touch(MotionEvent.ACTION_MOVE, 540, 1100);
        host.frames(2);
        for (int i = 0; i < sets.size(); i++) {
            // Every set, including each of the twelve small-image sets, must move at least one
            // particle; the class name is the failure message.
            assertFalse(sets.get(i).getClass().getSimpleName(), Arrays.equals(before.get(i), positions(sets.get(i))));
        }
    }

    private static float[] positions(RenderLayer set) {
        List<?> particles = Host.field(set, "particles");
        // Pairs are flattened as x0, y0, x1, y1, so Arrays.equals compares every coordinate.
        float[] xy = new float[particles.size() * 2];
        for (int i = 0; i < particles.size(); i++) {
            xy[2 * i] = ((Particle) particles.get(i)).x;
            xy[2 * i + 1] = ((Particle) particles.get(i)).y;
        }
        return xy;
    }

    @Test
    public void risingSetsRespawnOnTheirRadiusThenFreezeOutsideThenDriftOut() {
        ParticleSet[] sets = {
                build(new RisingBigParticleSet(context, 2, texture)),
                build(new RisingSmallParticleSet(context, 2, texture)),
                build(new RisingBigColorParticleSet(context, 2, texture)),
        };
        for (ParticleSet set : sets) {
            String name = set.getClass().getSimpleName();
            float radius = Host.<Float>field(set, "radius");
            Particle out = particle(set, 0);
            Particle in = particle(set, 1);

            // (radius, radius) lies radius times the square root of 2 from the centre, outside the
            // circle; the origin lies inside.
            place(out, radius, radius);
            place(in, 0, 0);
            step(set);
            // In NONE the outside particle comes back exactly onto the circle, and the inside one,
            // placed moving along x, ends with positive y.
            assertEquals(name, radius, Math.hypot(out.x, out.y), 0.1);
            assertTrue(name, in.y > 0);

            set.setState(DragEffect.State.CANCEL);
            place(out, radius, radius);
            place(in, 0, 0);
            step(set);
            // In CANCEL the outside particle is left where it was, while the inside one still
            // reaches positive y.
            assertEquals(name, radius, out.x, 0f);
            assertTrue(name, in.y > 0);

            set.setState(DragEffect.State.UNLOCK);
            place(out, radius, radius);
            set.teardown();
            step(set);
            // After teardown in UNLOCK the outside particle moves further out on both axes instead
            // of coming back.
            assertTrue(name, out.x > radius && out.y > radius);
        }
    }

    @Test
    public void centerRisingSetKeepsYoungParticlesOnItsRingAndRecyclesLostOnes() {
        CenterRisingParticleSet set = new CenterRisingParticleSet(context, 2, texture);
        set.setLifetimeRange(0L, 1000L);
        build(set);
        set.setRadius(200);
        long now = System.currentTimeMillis();
        Particle young = particle(set, 0);
        Particle lost = particle(set, 1);
        young.startTime = now;
        // A tiny life rate keeps this particle young, while the other one started 100000 ms ago
        // and is placed 5000 units out.
        young.lifeRate = 1 / 100000f;
        lost.startTime = now - 100000;
        place(lost, 5000, 0);
        step(set);
        // The young particle sits on the ring at radius 200 plus its own offset; the lost one is
        // recycled with zero direction and a fresh start time.
        assertEquals(200 + young.radiusOffset, Math.hypot(young.x, young.y), 0.1);
        assertTrue(lost.dirX == 0 && lost.dirY == 0 && lost.startTime >= now);

        set.setState(DragEffect.State.CANCEL);
        young.startTime = now - 100000;
        place(young, 0, 0);
        float speed = young.speedX;
        place(lost, 5000, 0);
        step(set);
        // In CANCEL one step multiplies an old particle's speed by 1.005, and the far particle is
        // left exactly where it was.
        assertEquals(speed * 1.005f, young.speedX, 1e-6f);
        assertEquals(5000f, lost.x, 0f);

        set.setState(DragEffect.State.UNLOCK);
        young.lifeRate = 1 / 1000f;
        place(young, 10, 0);
        set.teardown();
        step(set);
        // In UNLOCK after teardown the particle keeps the direction (1, 0) set by place: x grows
        // and y stays 0.
        assertTrue(young.x > 10 && young.y == 0);
    }

    @Test
    public void sodaCenterSetPullsToItsRingRespawnsSpentParticlesAndFadesOnlyInNone() {
        SodaCenterParticleSet set = new SodaCenterParticleSet(context, 3, texture);
        set.setLifetimeRange(600L, 800L);
        set.setSizeRange(32f, 95f);
        build(set);
        set.setRadius(300);
        long now = System.currentTimeMillis();
        Particle inside = particle(set, 0);
        Particle spent = particle(set, 1);
        Particle aged = particle(set, 2);
        inside.startTime = now;
        place(inside, 100, 0);
        spent.startTime = now - 10000;
        spent.alpha = 1;
        // 85000 ms at a rate of 1/100000 gives 0.85, and the test expects the aged particle's size
        // at half its base size there.
        aged.lifeRate = 1 / 100000f;
        aged.startTime = now - 85000;
        step(set);
        // In NONE the inside particle, at 100 on a ring of 300, is pushed outward; the spent one,
        // 10 s old against an 800 ms maximum lifetime, is respawned on the ring at alpha 0.
        assertTrue(inside.x > 100);
        assertEquals(0f, spent.alpha, 0f);
        assertEquals(300 + spent.radiusOffset, Math.hypot(spent.x, spent.y), 0.1);
        assertEquals(0.5f * aged.baseSize, aged.size, 0.01f * aged.baseSize);

        set.setState(DragEffect.State.CANCEL);
        aged.startTime = now - 85000;
        place(inside, 100, 0);
        step(set);
        // In CANCEL the size stays at its base, so the fading happens only in NONE; the direction
        // is rebuilt from angleOffset as (sin, cos).
        assertEquals(aged.baseSize, aged.size, 0f);
        assertEquals(Math.sin(inside.angleOffset), inside.dirX, 1e-5);
        assertEquals(Math.cos(inside.angleOffset), inside.dirY, 1e-5);

        set.setState(DragEffect.State.UNLOCK);
        place(inside, 100, 0);
        step(set);
        // In UNLOCK the direction set by place is kept, so the particle moves out along x.
        assertTrue(inside.x > 100 && inside.dirX == 1);
    }

    @Test
    public void aStepMovesAtMostSixteenMilliseconds() throws InterruptedException {
        RisingBigColorParticleSet set = build(new RisingBigColorParticleSet(context, 1, texture));
        set.setState(DragEffect.State.UNLOCK);
        Particle p = particle(set, 0);
        place(p, 10, 20);
        set.teardown();
        step(set);
        float x = p.x;
        float y = p.y;
        Thread.sleep(200);
        set.render();
        // About 200 ms pass before this render, yet the move equals direction times speed times
        // 16, so the step is capped at 16 ms of motion.
        assertEquals(p.dirX * p.speedX * 16, p.x - x, 1e-3f);
        assertEquals(p.dirY * p.speedY * 16, p.y - y, 1e-3f);
    }

    @Test
    public void quadSetsBuildTwoTrianglesAQuadAroundEachParticle() {
        RisingBigColorParticleSet set = new RisingBigColorParticleSet(context, 2, texture);
        set.setSizeRange(100f, 100f);
        build(set);
        short[] indices = Host.field(set, "indices");
        // Each particle i uses vertices 4i to 4i+3 as triangles (0, 1, 2) and (2, 1, 3): for the
        // second particle, 4, 5, 6 and 6, 5, 7.
        assertArrayEquals(new short[] {0, 1, 2, 2, 1, 3, 4, 5, 6, 6, 5, 7}, indices);
        float[] vertices = Host.field(set, "vertices");
        // With size 100 each corner lies half the size, 50, from the centre on each axis, with x
        // changing first.
        assertArrayEquals(new float[] {-50, -50, 50, -50, -50, 50, 50, 50}, Arrays.copyOf(vertices, 8), 0f);
        float[] texCoords = Host.field(set, "texCoords");
        // The second particle's coordinates give v = 1 where vertex y is -50 and v = 0 where it is
        // 50, so the texture runs flipped vertically against the vertex order.
        assertArrayEquals(new float[] {0, 1, 1, 1, 0, 0, 1, 0}, Arrays.copyOfRange(texCoords, 8, 16), 0f);
    }

    /** A set as the layers build it and the renderer sizes it, centred on the screen's middle. */
    private static <T extends ParticleSet> T build(T set) {
        set.setProgram(new ShaderProgram(RuntimeEnvironment.getApplication()));
        set.setProjection(RenderTypes.Projection.ORTHO, 1080, 1920);
        set.setSize(1080, 1920);
        // At y 960, setPosition makes the spread 9.6 times the emitter's size.
        set.setPosition(540, 960);
        return set;
    }

    /** A frame after more than 16 ms. */
    private static void step(ParticleSet set) {
        try {
            // 20 ms rather than 16, so the frame is sure to see more than 16 ms pass and each step
            // is a full capped step.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        set.render();
    }

    private static void place(Particle p, float x, float y) {
        p.x = x;
        p.y = y;
        // The direction is reset to (1, 0); the speeds are left as the set made them.
        p.dirX = 1;
        p.dirY = 0;
    }

    private static Particle particle(Object set, int index) {
        // Indexes the set's own particles list in the order the set holds it.
        return (Particle) Host.<List<?>>field(set, "particles").get(index);
    }
}
