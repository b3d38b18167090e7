/*
 * Adapts GLSurfaceView.Renderer to abstract hooks that take no GL10 argument. The GL thread calls
 * the three final methods; each frame first drains the runnables that other threads queued with
 * queueEvent, then calls the subclass's onDrawFrame. surfaceReady turns true after the first
 * onSurfaceChanged and false again when the view calls onDestroy on detach. requestFrame does
 * nothing until setView has run, which BaseGLView's constructor does.
 */
package com.obvalix.common.core.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.obvalix.common.gl.Texture;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer base: hands the GL thread's calls on to the subclass, runs the events queued from other
 * threads at the start of each frame, and asks its view for frames.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {
    protected Context context;
    protected boolean hasImage = false;
    private Bitmap image;
    private GLSurfaceView view;
    /**
     * Volatile because the GL thread writes it and other threads read it through isSurfaceReady.
     */
    private volatile boolean surfaceReady = false;
    private final ArrayList<Runnable> events = new ArrayList<Runnable>();

    public BaseRenderer(Context context) {
        this.context = context;
    }

    /** The view that draws this renderer; requestFrame() asks it for a render. */
    public void setView(GLSurfaceView view) {
        this.view = view;
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The count goes up before the subclass runs, so every Texture made in an earlier context
        // uploads again in this one.
        Texture.onNewContext();
        onSurfaceCreated(config);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        onSurfaceChanged(width, height);
        // Set after the subclass hook, so a reader never sees ready before the new size has been
        // applied.
        surfaceReady = true;
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        Runnable[] pending;
        synchronized (events) {
            // Copying and clearing under the lock, then running outside it, keeps other threads
            // from blocking while events run and lets an event queue another one, which then waits
            // for the next frame.
            pending = events.toArray(new Runnable[0]);
            events.clear();
        }
        for (Runnable event : pending) {
            event.run();
        }
        onDrawFrame();
    }

    /** Runs the event on the render thread, before the next frame is drawn. */
    public void queueEvent(Runnable event) {
        synchronized (events) {
            events.add(event);
        }
    }

    public void requestFrame() {
        // Calls made before setView are ignored.
        if (view != null) {
            view.requestRender();
        }
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public void show() {
    }

    public void hide() {
    }

    public void resumeRendering() {
        requestFrame();
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /** Initialises the renderer again on the render thread. */
    public void reset() {
        // Queued so that initRenderer runs on the render thread where the GL context is current;
        // requestFrame then asks for a frame so the event runs without waiting for another render
        // request.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                initRenderer();
            }
        });
        requestFrame();
    }

    /** The view has left its window: the surface is gone until it is changed again. */
    public void onDestroy() {
        surfaceReady = false;
    }

    public abstract void initRenderer();

    public abstract void onSurfaceCreated(EGLConfig config);

    public abstract void onSurfaceChanged(int width, int height);

    public abstract void onDrawFrame();

    public abstract boolean onTouchDown(float x, float y, float id);

    public abstract boolean onTouchMove(float x, float y, float id);

    public abstract void onTouchUp(float x, float y, float id);

    public abstract boolean handleHoverEvent(MotionEvent event);
}
