/*
 * Drives SodaParticleRenderer under Robolectric through Host: surface() builds the GL surface,
 * touch() sends motion events, frames(n) runs n frames, soundsLoaded() and sounds() work the
 * shadow SoundPool, and Host.field reads private state by reflection. A test must build the
 * surface before it touches and must load sounds before any can play, so most tests begin with
 * takeOver. The expected numbers treat 100 px as the least drag distance and radius, and 500 px as
 * the clip radius that a release must pass to unlock.
 */
package com.obvalix.soda.particle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.obvalix.common.core.DragEffect;
import com.obvalix.common.gl.QuadSet;
import com.obvalix.common.graphics.RenderLayer;
import com.obvalix.soda.Host;
import com.obvalix.soda.R;
import com.xlocker.core.sdk.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** What the renderer does, played through the host's window, touches and GL thread. */
@RunWith(RobolectricTestRunner.class)
public class SodaParticleRendererTest {
    /**
     * Only up() messages under this exact tag are searched by logged(); the icon warning is logged
     * under another tag.
     */
    private static final String TAG = "quilt lockscreen SodaParticleRenderer";
    /**
     * Diagonal of the 1080 by 1920 surface, about 2202.9 px, which the unlock radius grows to and
     * the colour scale divides by.
     */
    private static final float DIAGONAL = (float) Math.hypot(1080, 1920);

    /**
     * JUnit makes a new test instance per method, so each test gets a fresh Host and renderer.
     */
    private final Host host = new Host(100, 500);

    @Test
    public void surfaceBuildsProgramsTexturesAndEveryLayer() {
        host.surface();
        for (String quad : new String[] {"backgroundLayer", "iconLayer", "iconOverlay"}) {
            QuadSet layer = Host.field(host.renderer, quad);
            assertNotNull(quad, layer.getProgram());
            assertNotNull(quad, Host.field(layer, "texture"));
            assertNotNull(quad, Host.field(layer, "vertexBuffer"));
        }
        for (ParticleSet set : sets()) {
            assertNotNull(set.getProgram());
            // Each set takes the surface width when the surface is built.
            assertEquals(1080f, Host.field(set, "width"), 0f);
            // Particles are made up front, to the set's full count, when the surface is built.
            assertEquals(set.getParticleCount(), ((List<?>) Host.field(set, "particles")).size());
        }
        // Two frames show that drawing the freshly built layers does not throw.
        host.frames(2);
    }

    @Test
    public void shadersDeclareWhatTheCodeLooksUp() throws Exception {
        // Each row is a raw resource id followed by the attribute and uniform names the renderer
        // looks up in that shader.
        Object[][] shaders = {
                {R.raw.sodaparticle_point_vs, "aPosition", "aUserAttrib", "uProjection"},
                {R.raw.sodaparticle_point_fs, "uAlpha"},
                {R.raw.sodaparticle_quad_vs, "aPosition", "aTexCoord", "aUserAttrib", "uProjection", "uModel"},
                {R.raw.sodaparticle_quad_fs, "uAlpha"},
                {R.raw.sodaparticle_bg_vs, "aPosition", "aTexCoord", "uProjection", "uModel"},
                {R.raw.sodaparticle_bg_fs, "uAlpha", "uRadius", "uDownPos", "uColorFilterEnabled", "uColorFilter"},
                {R.raw.overlay_vs, "aPosition", "aTexCoord", "uProjection", "uModel"},
                {R.raw.solid_fs, "uAlpha"},
                {R.raw.particle_transparent_fs, "uAlpha"},
        };
        for (Object[] shader : shaders) {
            String source;
            try (InputStream in = host.activity.getResources().openRawResource((Integer) shader[0])) {
                // The delimiter "\A" matches only at input start, so next() returns the whole file
                // as one token; an empty file would make it throw.
                source = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            for (int i = 1; i < shader.length; i++) {
                // (?s) lets the dot cross newlines, and \b makes uAlpha fail to match inside a
                // longer name such as uAlphaX.
                assertTrue(shader[i] + " in " + shader[0], source.matches("(?s).*\\b" + shader[i] + "\\b.*"));
            }
        }
    }

    @Test
    public void touchDownSoundsShowsAtTheTouchAndHandsOverOnTheThirdFrame() {
        host.surface().soundsLoaded();
        host.touch(MotionEvent.ACTION_DOWN, 540, 1500);
        host.frames(2);
        List<ShadowSoundPool.Playback> plays = host.sounds().getResourcePlaybacks(R.raw.soda_touchdown);
        assertEquals(1, plays.size());
        // The touch-down sound plays at the host volume; in the stub this is the system stream
        // level over its maximum.
        assertEquals(GlobalSettings.getSoundVolume(host.activity), plays.get(0).leftVolume, 0f);
        assertTrue(visible(Host.field(host.renderer, "backgroundLayer")));
        for (ParticleSet set : sets()) {
            assertTrue(visible(set));
            // The emitters sit at the touch's screen y.
            assertEquals(1500f, set.getEmitter().y, 0f);
        }
        assertTrue(host.contentShown());
        // For the first two frames the content stays up and the circle has not opened.
        assertEquals(0f, radius(), 0f);

        // The third frame hands the touch to the drag layer, which hides the content.
        host.frames(1);
        assertFalse(host.contentShown());
        host.touch(MotionEvent.ACTION_MOVE, 540, 1300);
        host.frames(1);
        // A 200 px drag gives 100 + 0.8 * 200 = 260, mapping distances 0..500 onto radii 100..500.
        assertEquals(0.8f * 200 + 100, radius(), 0.01f);
    }

    @Test
    public void dragMapsTheDistanceOntoTheRadiusAndColour() {
        takeOver();
        // Zero distance still gives the least radius, 100.
        host.touch(MotionEvent.ACTION_MOVE, 540, 1500);
        host.frames(1);
        assertEquals(100f, radius(), 0.01f);
        // The offset (300, 400) is 500 px long, so the radius is 100 + 0.8 * 500 = 500.
        host.touch(MotionEvent.ACTION_MOVE, 840, 1900);
        host.frames(1);
        assertEquals(500f, radius(), 0.01f);
        // Red scales as 1 + 0.5 * 500 / 2202.9, about 1.1135.
        assertEquals(1 + 0.5f * 500 / DIAGONAL, (Float) Host.field(Host.field(host.renderer, "backgroundLayer"), "colorR"), 1e-4f);
    }

    @Test
    public void releaseWithinTheClipRadiusCancelsAndFadesBack() {
        takeOver();
        // A release 500 px above the touch equals the clip radius, which is not enough to unlock.
        host.touch(MotionEvent.ACTION_UP, 540, 1000);
        host.frames(1);
        assertTrue(logged("up() : CANCEL, drag distance = 500.0"));
        assertEquals(DragEffect.State.CANCEL, Host.field(sets().get(0), "state"));
        // After 25 frames the circle has closed, but the content is not yet back.
        host.frames(25);
        assertEquals(0f, radius(), 0f);
        assertFalse(host.contentShown());
        // The content returns once effectProgress reaches 0; the loop allows up to 150 frames for
        // this.
        for (int i = 0; i < 150 && !host.contentShown(); i++) {
            host.frames(1);
        }
        assertEquals(0f, (Float) Host.field(host.renderer, "effectProgress"), 0f);
        assertTrue(host.contentShown());
        RenderLayer background = Host.field(host.renderer, "backgroundLayer");
        assertTrue(visible(background));
        // The background stays visible for a while after the content returns, and fades out within
        // 30 frames.
        host.frames(30);
        assertFalse(visible(background));
    }

    @Test
    public void aNewTouchCancelsTheFadeOfTheLastOne() {
        takeOver();
        // This releases 300 px up, which cancels, and the new touch comes 30 frames into that
        // fade.
        host.touch(MotionEvent.ACTION_UP, 540, 1200);
        host.frames(30);
        host.touch(MotionEvent.ACTION_DOWN, 540, 1500);
        host.frames(110);
        assertFalse(host.contentShown());
        assertEquals(DragEffect.State.NONE, Host.field(sets().get(0), "state"));
        // After 110 frames the new touch holds the effect at full with the content hidden, so the
        // earlier fade never completed.
        assertEquals(1f, (Float) Host.field(host.renderer, "effectProgress"), 0f);
    }

    @Test
    public void releaseBeyondTheClipRadiusUnlocksAndBursts() {
        takeOver();
        List<Particle> rising = new ArrayList<Particle>();
        for (ParticleSet set : sets()) {
            if (set instanceof CenterRisingParticleSet) {
                rising.addAll(Host.<List<Particle>>field(set, "particles"));
            }
        }
        // Holds x, y pairs of each rising particle's position at the moment of release.
        float[] released = new float[rising.size() * 2];
        for (int i = 0; i < rising.size(); i++) {
            released[2 * i] = rising.get(i).x;
            released[2 * i + 1] = rising.get(i).y;
        }
        // This is 501 px above the touch, one more than the clip radius.
        host.touch(MotionEvent.ACTION_UP, 540, 999);
        host.frames(1);
        assertTrue(logged("up() : UNLOCK, drag distance = 501.0"));
        assertTrue(host.sounds().wasResourcePlayed(R.raw.soda_unlock));
        // Index 1 is the first set of particleField or the next layer, depending on the order
        // sets() uses.
        assertEquals(DragEffect.State.UNLOCK, Host.field(sets().get(1), "state"));
        // The rising sets aim every particle away from the touch (0, -540 in GL units), from
        // where it stood at the release: one still in its first lifetime is put back on its ring
        // after that, on the far side of the touch when its radius offset is negative.
        for (int i = 0; i < rising.size(); i++) {
            Particle p = rising.get(i);
            assertTrue(p.dirX * released[2 * i] + p.dirY * (released[2 * i + 1] + 540) >= 0);
        }
        host.frames(35);
        // 35 frames after the unlock, the circle has grown to cover the whole diagonal.
        assertEquals(DIAGONAL, radius(), 0.5f);
        assertFalse(visible(Host.field(host.renderer, "backgroundLayer")));
        for (ParticleSet set : sets()) {
            assertFalse(visible(set));
        }
        // Unlike a cancel, the content stays hidden.
        assertFalse(host.contentShown());
    }

    @Test
    public void unlockNeedsMoreThanTheClipRadiusAndCountsAtLeastTheTouchRadius() {
        takeOver();
        // The drag is exactly 500 px, which still cancels.
        host.touch(MotionEvent.ACTION_UP, 840, 1900);
        host.frames(1);
        assertTrue(logged("up() : CANCEL, drag distance = 500.0"));
        // The log is cleared so the next check cannot match the first release's message.
        ShadowLog.clear();
        host.touch(MotionEvent.ACTION_DOWN, 540, 1500);
        // A 10 px drag is logged as 100, because the distance is raised to the least radius.
        host.touch(MotionEvent.ACTION_UP, 550, 1500);
        host.frames(1);
        assertTrue(logged("up() : CANCEL, drag distance = 100.0"));
        assertFalse(host.sounds().wasResourcePlayed(R.raw.soda_unlock));
    }

    @Test
    public void iconIsTakenOnceTheSurfaceIsReadyAndStartsTheNextDrag() {
        SodaParticleView view = (SodaParticleView) host.container.getEffectView();
        Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        view.setIcon(icon, 300, 400);
        host.surface();
        host.frames(1);
        // An icon set before the surface exists is not the bitmap the overlay ends up drawing.
        assertNotSame(icon, iconTexture());

        view.setIcon(null, 300, 400);
        // get(0) throws if a null icon logged nothing under that tag.
        assertTrue(ShadowLog.getLogsForTag("quilt SodaParticleRenderer").get(0).msg.contains("Bitmap is null"));
        view.setIcon(icon, 300, 400);
        host.frames(1);
        assertSame(icon, iconTexture());

        host.touch(MotionEvent.ACTION_DOWN, 540, 1500);
        host.frames(1);
        // With an icon set, the emitters start at the icon's y of 400 instead of the touch's 1500.
        assertEquals(400f, sets().get(0).getEmitter().y, 0f);
        assertTrue(visible(Host.field(host.renderer, "iconOverlay")));
    }

    @Test
    public void soundsAndParticleTexturesAreReleasedWithTheViewAndMadeAgain() {
        takeOver();
        int lastId = 0;
        for (ParticleSet set : sets()) {
            // Holds the highest texture id from the first surface, so later uploads can be told
            // apart.
            lastId = Math.max(lastId, textureId(set));
        }
        ((ViewGroup) host.layer.getParent()).removeView(host.layer);
        // Detaching the view releases the sound pool.
        assertNull(Host.field(Host.field(host.renderer, "soundPlayer"), "soundPool"));

        host.activity.setContentView(host.layer);
        host.surface();
        host.touch(MotionEvent.ACTION_DOWN, 540, 1500);
        host.frames(1);
        // Before the new pool reports its loads, touches make no sound.
        assertFalse(host.sounds().wasResourcePlayed(R.raw.soda_touchdown));
        host.soundsLoaded();
        host.touch(MotionEvent.ACTION_DOWN, 540, 1500);
        host.frames(1);
        assertTrue(host.sounds().wasResourcePlayed(R.raw.soda_touchdown));
        // The new GL context holds none of the old textures: every set uploads its image again.
        for (ParticleSet set : sets()) {
            assertTrue(textureId(set) > lastId);
        }
    }

    @Test
    public void unlockSoundWaitsForItsOwnLoad() {
        host.surface();
        // Only the touch-down sound is marked loaded; takeOver then reuses this surface without
        // loading the rest.
        host.sounds().notifyResourceLoaded(R.raw.soda_touchdown, true);
        takeOver();
        // This release is 600 px up, an unlock, yet its sound stays silent because it was never
        // loaded.
        host.touch(MotionEvent.ACTION_UP, 540, 900);
        host.frames(1);
        assertTrue(host.sounds().wasResourcePlayed(R.raw.soda_touchdown));
        assertFalse(host.sounds().wasResourcePlayed(R.raw.soda_unlock));
    }

    /** A touch down at (540, 1500) that the drag layer has taken over. */
    private void takeOver() {
        // Building the surface only when it is missing keeps a test's own surface and its partial
        // sound loading.
        if (!host.renderer.isSurfaceReady()) {
            host.surface().soundsLoaded();
        }
        host.touch(MotionEvent.ACTION_DOWN, 540, 1500);
        // Three frames are needed because the drag layer takes over on the third.
        host.frames(3);
    }

    private float radius() {
        // Reads the background circle's radius; the reflected value unboxes to float.
        return Host.field(Host.field(host.renderer, "backgroundLayer"), "radius");
    }

    private static int textureId(ParticleSet set) {
        return Host.field(set.getTexture(), "textureId");
    }

    private Bitmap iconTexture() {
        return Host.field(Host.field(Host.field(host.renderer, "iconOverlay"), "texture"), "bitmap");
    }

    private static boolean visible(RenderLayer layer) {
        return Host.field(layer, "visible");
    }

    private static boolean logged(String message) {
        // Needs an exact match of the whole message, searched only under TAG.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    private List<ParticleSet> sets() {
        List<ParticleSet> sets = new ArrayList<ParticleSet>();
        // The order of the layers and of each layer's sets fixes the indexes the tests use; the
        // cast fails if a layer holds a non-ParticleSet.
        for (String layer : new String[] {"particleField", "shardLayer", "glowLayer", "sparkLayer"}) {
            for (RenderLayer set : ((ParticleLayer) Host.field(host.renderer, layer)).getLayers()) {
                sets.add((ParticleSet) set);
            }
        }
        return sets;
    }
}
