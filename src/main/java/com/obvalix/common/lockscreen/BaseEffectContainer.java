/*
 * Base of an effect that draws the host's wallpaper and lock view itself. The drag layer calls
 * postDispatchDraw after each draw of its children, onDragStart on touch down, onIdle on release
 * or cancel, and reset when it is attached to a window. Subclasses read the wallpaper's bitmap
 * through getBackgroundDrawable and place views against the wallpaper with getViewLocation.
 */
package com.obvalix.common.lockscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.ImageView;

/**
 * Holds the host's wallpaper and lock view for an effect, which draws them in its own view.
 */
public abstract class BaseEffectContainer {
    /** Set once the captured image has been handed on; cleared by reset(). */
    protected boolean imageApplied = false;
    protected View lockView;
    protected boolean lockViewShown = true;
    private final View wallpaper;

    public BaseEffectContainer(Context context, View wallpaper, float touchRadius, float clipRadius, View lockView) {
        this.wallpaper = wallpaper;
        this.lockView = lockView;
    }

    public void reset() {
        imageApplied = false;
    }

    /** The wallpaper's bitmap drawable, or null when it shows none. */
    protected BitmapDrawable getBackgroundDrawable() {
        // An ImageView shows its image as its drawable and other views only as a background; a
        // ColorDrawable or any other non-bitmap drawable gives null.
        Drawable drawable = wallpaper instanceof ImageView
                ? ((ImageView) wallpaper).getDrawable() : wallpaper.getBackground();
        return drawable instanceof BitmapDrawable ? (BitmapDrawable) drawable : null;
    }

    /** Where the view lies relative to the wallpaper. */
    protected void getViewLocation(View view, Point out) {
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        wallpaper.getLocationInWindow(origin);
        // Both positions are window coordinates, so their difference is in the wallpaper's frame:
        // a view at (340, 860) over a wallpaper at (0, 60) gives (340, 800).
        out.set(at[0] - origin[0], at[1] - origin[1]);
    }

    public abstract void postDispatchDraw(Canvas canvas, int isDragZoom);

    public abstract void onDragStart();

    public abstract void onIdle();

    public abstract GLSurfaceView.Renderer getRenderer();

    public abstract View getEffectView();
}
