/*
 * Hosts the soda particle GL view and feeds its renderer a snapshot of the background. The
 * constructor builds the renderer and a translucent GLSurfaceView that draws only on request.
 * postDispatchDraw captures the background drawable into cachedBitmap, with the lock view drawn on
 * top when no drag zoom is active. When imageApplied is clear, it hands that snapshot to the
 * renderer and requests one frame. reset clears the renderer and the snapshot, so a later
 * postDispatchDraw captures again.
 */
package com.obvalix.soda.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.obvalix.soda.particle.SodaParticleRenderer;
import com.obvalix.soda.particle.SodaParticleView;
import com.xlocker.core.sdk.LogUtil;

public class SodaEffectContainer extends com.obvalix.common.lockscreen.BaseEffectContainer {

    private Bitmap cachedBitmap = null;
    private SodaParticleView glView;
    private SodaParticleRenderer renderer;

    public SodaEffectContainer(
            Context context, View pWallpaper, float pRadiusRate, float pClipRadius, View pLockView) {
        super(context, pWallpaper, pRadiusRate, pClipRadius, pLockView);

        initEffectView(context, pRadiusRate, pClipRadius);
    }

    private boolean initEffectView(Context context, float pRadiusRate, float pClipRadius) {
        renderer = new SodaParticleRenderer(context, pRadiusRate, pClipRadius);
        glView = new SodaParticleView(context, renderer);

        if (glView == null) {
            LogUtil.i("WhiteholeEffectContainerImpl", "init() - mWhiteholeView is null");
            return true;
        } else {
            glView.setEGLContextClientVersion(2);
            // RGBA 8888 with a 16-bit depth buffer and no stencil, paired with the translucent
            // surface format below so transparent pixels let what lies beneath show through.
            glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            glView.setRenderer(renderer);
            // Frames are drawn only when requestRender is called, as postDispatchDraw does after
            // handing over a new snapshot.
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glView.setVisibility(View.VISIBLE);
            glView.setWindowTypeEx(1000);
        }

        return true;
    }

    @Override
    public void reset() {
        super.reset();
        renderer.reset();
        cachedBitmap = null;
    }

    @Override
    public void postDispatchDraw(Canvas canvas, int isDragZoom) {
        // Capture runs at most once until reset clears cachedBitmap; captureBackground returns
        // null, so the snapshot is read from the field rather than from the return value.
        if (cachedBitmap == null) {
            captureBackground(isDragZoom);
        }

        if (!imageApplied) {
            if (cachedBitmap != null) {
                renderer.setLockScreenImage(cachedBitmap);
                glView.requestRender();
            }

            // imageApplied is set even when no snapshot was available, so a snapshot captured on a
            // later draw is not passed on while the flag stays set.
            imageApplied = true;
        }
    }

    @Override
    public void onDragStart() {
    }

    @Override
    public void onIdle() {
        if (renderer != null) renderer.onIdle();
    }

    @Override
    public GLSurfaceView.Renderer getRenderer() {
        return renderer;
    }

    @Override
    public View getEffectView() {
        return glView;
    }

    private Bitmap captureBackground(int isDragZoom) {
        if (cachedBitmap != null)
            return cachedBitmap;

        BitmapDrawable bitmapDrawable = getBackgroundDrawable();
        if (bitmapDrawable == null) {
            LogUtil.i("WhiteholeEffectContainerImpl", "postDispatchDraw - mBGDrawable is null");
            return null;
        }
        Bitmap wallpaperBitmap = bitmapDrawable.getBitmap();
        // Working on a copy leaves the drawable's own bitmap unmodified while the lock view is
        // drawn onto the snapshot.
        wallpaperBitmap = wallpaperBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap backGroundBitmap = Bitmap.createBitmap(wallpaperBitmap);

        // The lock view goes into the snapshot only when isDragZoom is 0 and the view exists and
        // is marked shown.
        if (isDragZoom == 0 && lockView != null && lockViewShown == true) {
            lockView.setVisibility(View.VISIBLE);

            // The drawing cache holds the lock view's current pixels; a copy of it is drawn at the
            // view's on-screen location, found by getViewLocation.
            lockView.buildDrawingCache();
            Bitmap dragLockViewBitmap = lockView.getDrawingCache(false);
            if (dragLockViewBitmap != null) {
                Bitmap dragZoomBitmap = Bitmap.createBitmap(dragLockViewBitmap);

                Point fromPoint = new Point();
                getViewLocation(lockView, fromPoint);
                Canvas canvas = new Canvas(backGroundBitmap);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG
                        | Paint.DITHER_FLAG);
                canvas.drawBitmap(dragZoomBitmap, fromPoint.x, fromPoint.y, paint);
                // Detaches the snapshot bitmap from the canvas once drawing is done.
                canvas.setBitmap(null);
            }

            if (lockViewShown == false) {
                lockView.setVisibility(View.INVISIBLE);
            }
        }

        // a freshly captured image is only kept in cachedBitmap
        cachedBitmap = backGroundBitmap;
        return null;
    }
}
