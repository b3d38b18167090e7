/*
 * Assembles the host around the soda theme: a real Activity, a wallpaper bitmap filled with one
 * colour, a white lock view and the drag layer, with the theme's container and renderer taken from
 * the lockscreen. Tests then drive it in a fixed order: construct, call surface() before any
 * frame, optionally soundsLoaded(), then touches and frames(). The theme's private state is read
 * through field(), which walks the class chain by reflection.
 */
package com.obvalix.soda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvalix.common.lockscreen.BaseEffectContainer;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.soda.particle.SodaParticleRenderer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host app around the theme, the way the host joins it: an Activity window with the
 * wallpaper and a lock view under the effect, the GL thread's calls, touches and the platform's
 * sound loading.
 */
public class Host {
    public static final int WALLPAPER_COLOR = Color.rgb(20, 60, 140);
    public final Activity activity = Robolectric.setupActivity(Activity.class);
    public final int width = activity.getResources().getDisplayMetrics().widthPixels;
    public final int height = activity.getResources().getDisplayMetrics().heightPixels;
    public final ImageView wallpaper = new ImageView(activity);
    public final View lockView = new View(activity);
    public final SodaLockscreen lockscreen = new SodaLockscreen(activity, activity);
    public final BaseEffectContainer container;
    public final LockDragLayerEffect layer;
    public final SodaParticleRenderer renderer;
    /**
     * One down time for the whole host, so every touch belongs to the same gesture.
     */
    private final long downTime = SystemClock.uptimeMillis();

    public Host(float touchRadius, float clipRadius) {
        // Animations advance with the clock that frames() moves, not all at once.
        ShadowChoreographer.setPaused(true);
        Bitmap wallpaperBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        wallpaperBitmap.eraseColor(WALLPAPER_COLOR);
        wallpaper.setImageBitmap(wallpaperBitmap);
        lockView.setBackgroundColor(Color.WHITE);
        container = lockscreen.getEffectContainer(activity, wallpaper, touchRadius, clipRadius, lockView);
        layer = new LockDragLayerEffect(activity, container);
        // Inserting at 0 and 1 pushes the effect view, added by the layer's constructor, to index
        // 2, so it draws over the wallpaper and the 200 by 200 lock view centred above it.
        layer.addView(wallpaper, 0, new FrameLayout.LayoutParams(width, height));
        layer.addView(lockView, 1, new FrameLayout.LayoutParams(200, 200, Gravity.CENTER));
        // The bridge is joined before the layer is attached; setContentView then attaches it,
        // which resets the container.
        lockscreen.getEffectBridge(layer, container.getRenderer());
        activity.setContentView(layer);
        renderer = (SodaParticleRenderer) container.getRenderer();
        // Posted work runs and one draw happens, so the container's first postDispatchDraw is
        // already done when a test starts.
        idle(16);
        draw();
    }

    /** The window draws the layer (Robolectric's window draws nothing by itself). */
    public void draw() {
        // Each call draws onto a fresh bitmap the size of the display; that bitmap is not kept,
        // and only what the layer and container do during the draw counts.
        layer.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
    }

    /** The GL thread's surface: created, then changed to the window's size. */
    public Host surface() {
        // No GL10 or EGLConfig object is passed.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        return this;
    }

    /** The platform finishes loading the theme's sounds. */
    public Host soundsLoaded() {
        sounds().notifyResourceLoaded(R.raw.soda_touchdown, true);
        sounds().notifyResourceLoaded(R.raw.soda_unlock, true);
        return this;
    }

    public ShadowSoundPool sounds() {
        // The pool is reached through the renderer's soundPlayer field and then wrapped in its
        // Robolectric shadow, which can both query and drive it.
        SoundPool pool = field(field(renderer, "soundPlayer"), "soundPool");
        return shadowOf(pool);
    }

    /** Frames of the GL thread, each followed by 16 ms of the main thread (and of real time). */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(null);
            idle(16);
        }
    }

    public void idle(long ms) {
        // The looper's clock and real time both advance: the tests set particle start times from
        // System.currentTimeMillis, which only the sleep moves.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked, ending the test.
            throw new IllegalStateException(e);
        }
    }

    /** A touch on the drag layer, as the window hands it on. */
    public void touch(int action, float x, float y) {
        // x and y are in the layer's coordinates, and the meta state is 0.
        layer.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    public boolean contentShown() {
        return wallpaper.getVisibility() == View.VISIBLE && lockView.getVisibility() == View.VISIBLE;
    }

    /** A field the theme keeps to itself, read as the GPU or the platform would see it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        // Starting from the runtime class finds the most derived declaration first, so a field
        // hidden by a subclass is read from the subclass; only when no class declares the name
        // does it throw IllegalArgumentException with that name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // The cast is unchecked: a wrong T shows up as a ClassCastException where the
                // caller uses the value.
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
