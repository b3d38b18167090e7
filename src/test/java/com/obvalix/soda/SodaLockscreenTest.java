/*
 * Robolectric tests of the theme as the host sees it: the container type and layers built on load,
 * the drag layer hiding its content and relaying finish callbacks, the lock sound's wave header,
 * and when the lock screen is captured into the background texture. Each test builds its own Host,
 * and the tests that run frames call surface() first.
 */
package com.obvalix.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obvalix.soda.container.SodaEffectContainer;
import com.obvalix.soda.particle.ParticleLayer;
import com.obvalix.soda.particle.SodaParticleRenderer;
import com.obvalix.soda.particle.SodaParticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The host's calls: loading the theme, joining it to the drag layer, the lock sound, the capture. */
@RunWith(RobolectricTestRunner.class)
public class SodaLockscreenTest {

    @Test
    public void loadsTheEffectWithAllItsLayersAndSounds() {
        Host host = new Host(100, 500);
        assertTrue(host.container instanceof SodaEffectContainer);
        SodaParticleView view = (SodaParticleView) host.container.getEffectView();
        // The view and the container hand out the same renderer object.
        assertSame(host.renderer, Host.field(view, "renderer"));
        // One set a decoded image: 6 small images twice, 2 shard, 6 glow and 2 spark images.
        int[] sets = {12, 2, 6, 2};
        String[] layers = {"particleField", "shardLayer", "glowLayer", "sparkLayer"};
        for (int i = 0; i < layers.length; i++) {
            ParticleLayer layer = Host.field(host.renderer, layers[i]);
            // The layer name is the failure message, so a wrong count names its layer.
            assertEquals(layers[i], sets[i], layer.getLayers().size());
        }
        assertTrue(host.sounds() != null);
    }

    @Test
    public void dragLayerHidesItsContentForTheEffectAndReportsBack() {
        Host host = new Host(100, 500).surface();
        host.touch(MotionEvent.ACTION_DOWN, 540, 1500);
        host.frames(3);
        assertFalse(host.contentShown());
        assertEquals(View.VISIBLE, host.container.getEffectView().getVisibility());
        // After the down and three frames, the renderer reports itself ready to unlock.
        assertTrue((Boolean) Host.field(host.renderer, "unlockReady"));

        // Two calls of the GL thread before the layer's thread runs: each reports to its caller.
        SodaParticleRenderer.EffectListener listener = Host.field(host.renderer, "listener");
        List<String> finished = new ArrayList<String>();
        listener.removeEffectCallback(() -> finished.add("remove"));
        // Called remove, then add: both runnables wait for the main looper, run in that order and
        // each reports to the callback it was given; add runs last, so the content ends hidden.
        listener.addEffectCallback(() -> finished.add("add"));
        host.idle(16);
        assertEquals(Arrays.asList("remove", "add"), finished);
        assertFalse(host.contentShown());
    }

    @Test
    public void lockSoundIsAWaveResource() throws Exception {
        Host host = new Host(100, 500);
        int id = host.lockscreen.getLockSoundResourceId();
        assertEquals(R.raw.soda_lock, id);
        byte[] header = new byte[12];
        try (InputStream in = host.activity.getResources().openRawResource(id)) {
            // A RIFF wave file starts with RIFF, a four-byte size and WAVE, so twelve bytes hold
            // both tags; available() above 0 shows that more data follows.
            assertEquals(12, in.read(header));
            assertTrue(in.available() > 0);
        }
        String text = new String(header, "US-ASCII");
        assertTrue(text, text.startsWith("RIFF") && text.endsWith("WAVE"));
    }

    @Test
    public void capturesTheLockScreenOnceAReset() {
        Host host = new Host(100, 500).surface();
        host.frames(1);
        Bitmap image = backgroundTexture(host);
        // The 200 by 200 lock view is centred, so 100 past its left and top edges is its middle;
        // the texture is compared in the layer's coordinates, with (5, 5) in a corner only the
        // wallpaper covers.
        int x = host.lockView.getLeft() + 100;
        int y = host.lockView.getTop() + 100;
        assertEquals(Color.WHITE, image.getPixel(x, y));
        assertEquals(Host.WALLPAPER_COLOR, image.getPixel(5, 5));

        host.lockView.setBackgroundColor(Color.RED);
        host.draw();
        host.frames(1);
        // Redrawing with a red lock view keeps the same bitmap, since no reset has happened since
        // the first capture.
        assertSame(image, backgroundTexture(host));

        ((ViewGroup) host.layer.getParent()).removeView(host.layer);
        // Detaching and re-attaching runs onAttachedToWindow, whose reset lets the next draw
        // capture a new image with the red lock view.
        host.activity.setContentView(host.layer);
        host.idle(16);
        host.draw();
        host.frames(1);
        assertNotSame(image, backgroundTexture(host));
        assertEquals(Color.RED, backgroundTexture(host).getPixel(x, y));
    }

    @Test
    public void wallpaperWithoutABitmapIsNotCaptured() {
        Host host = new Host(100, 500);
        Bitmap first = Host.field(host.renderer, "lockScreenImage");
        // A ColorDrawable is not a BitmapDrawable, so getBackgroundDrawable returns null at the
        // next capture.
        host.wallpaper.setImageDrawable(new ColorDrawable(Color.BLACK));
        ((ViewGroup) host.layer.getParent()).removeView(host.layer);
        host.activity.setContentView(host.layer);
        host.idle(16);
        host.draw();
        // The earlier image stays, and the first entry under that log tag carries the message for
        // the missing drawable.
        assertSame(first, Host.field(host.renderer, "lockScreenImage"));
        assertEquals("postDispatchDraw - mBGDrawable is null",
                ShadowLog.getLogsForTag("WhiteholeEffectContainerImpl").get(0).msg);
    }

    private static Bitmap backgroundTexture(Host host) {
        // Follows the renderer's backgroundLayer to its texture and that texture's bitmap.
        return Host.field(Host.field(Host.field(host.renderer, "backgroundLayer"), "texture"), "bitmap");
    }
}
