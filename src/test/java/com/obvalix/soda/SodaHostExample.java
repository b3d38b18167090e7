/*
 * Builds a Host, readies its surface and sounds, optionally places an icon, plays the gesture
 * point by point with five frames after each, then runs six rounds of 30 frames. After every step
 * it prints which sounds played since the last report and whether the layer's content is shown.
 */
package com.obvalix.soda;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.obvalix.soda.particle.SodaParticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host app, which is not to be had here (see Host), and the gesture given as
 * -Dgesture="x,y x,y ..." (first point down, last up), with an optional -Dicon="x,y", printing
 * after each step what the host can see. Not a test: surefire's default includes miss its name.
 */
@RunWith(RobolectricTestRunner.class)
public class SodaHostExample {
    private Host host;

    @Test
    public void run() {
        // Log output goes to standard output, next to the reports.
        ShadowLog.stream = System.out;
        host = new Host(100, 500);
        report("loaded, lock sound resource 0x" + Integer.toHexString(host.lockscreen.getLockSoundResourceId()));
        host.surface().soundsLoaded();
        host.frames(2);
        report("surface " + host.width + "x" + host.height);

        String icon = System.getProperty("icon", "");
        if (!icon.isEmpty()) {
            float[] at = point(icon);
            ((SodaParticleView) host.container.getEffectView())
                    .setIcon(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), at[0], at[1]);
            host.frames(2);
            report("icon at " + icon);
        }

        // The default drags straight up from 540,1500 through 540,1100 to 540,500; a one-point
        // gesture sends only ACTION_DOWN and never releases.
        String[] gesture = System.getProperty("gesture", "540,1500 540,1100 540,500").trim().split("\\s+");
        for (int i = 0; i < gesture.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == gesture.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float[] at = point(gesture[i]);
            host.touch(action, at[0], at[1]);
            host.frames(5);
            report(MotionEvent.actionToString(action) + " " + gesture[i]);
        }
        for (int i = 1; i <= 6; i++) {
            host.frames(30);
            // The label counts frames at 16 ms each: 480 ms after the first round, 2880 after the
            // sixth.
            report((i * 30 * 16) + " ms after release");
        }
    }

    private void report(String step) {
        System.out.println("HOST [" + step + "] touch-down sound played: "
                + host.sounds().wasResourcePlayed(R.raw.soda_touchdown)
                + ", unlock sound played: " + host.sounds().wasResourcePlayed(R.raw.soda_unlock)
                + ", layer content " + (host.contentShown() ? "shown" : "hidden"));
        // Played flags are cleared, so each report shows only the sounds since the previous one.
        host.sounds().clearPlayed();
    }

    private static float[] point(String xy) {
        String[] parts = xy.split(",");
        // A point without a comma throws ArrayIndexOutOfBoundsException and a non-number throws
        // NumberFormatException, ending the run.
        return new float[] {Float.parseFloat(parts[0]), Float.parseFloat(parts[1])};
    }
}
