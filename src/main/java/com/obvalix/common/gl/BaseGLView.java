/*
 * GLSurfaceView that binds itself to a BaseRenderer in its constructor and maps touch events onto
 * three abstract hooks, passing the coordinates and id of the pointer that caused the action. Up
 * and cancel both end a touch. On detach it clears the renderer's surfaceReady flag.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.obvalix.common.core.render.BaseRenderer;

/**
 * GL view of a renderer: turns touches into onTouchDown/Move/Up and tells the renderer when it
 * leaves its window.
 */
public abstract class BaseGLView extends GLSurfaceView {
    protected BaseRenderer renderer;

    public BaseGLView(Context context, BaseRenderer renderer) {
        super(context);
        this.renderer = renderer;
        renderer.setView(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        float x = event.getX(index);
        float y = event.getY(index);
        // The pointer id goes out as a float to match the renderer's touch hooks.
        float id = event.getPointerId(index);
        switch (event.getActionMasked()) {
            // Extra pointers arrive as ACTION_POINTER_DOWN and ACTION_POINTER_UP and fall to the
            // default branch, so only the first finger down and the last finger up reach the
            // hooks; for ACTION_MOVE the action index is 0, so moves report the first pointer.
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(x, y, id);
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(x, y, id);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(x, y, id);
                // Reported as consumed whatever the hook does, since it returns nothing.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** A panel window type puts the GL surface above the window, other types leave it behind. */
    public void setWindowTypeEx(int type) {
        setZOrderOnTop(type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        renderer.onDestroy();
    }

    public abstract boolean onTouchDown(float x, float y, float id);

    public abstract boolean onTouchMove(float x, float y, float id);

    public abstract void onTouchUp(float x, float y, float id);
}
