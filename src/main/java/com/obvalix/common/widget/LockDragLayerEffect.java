/*
 * Forwards the layer's life to the container: attaching resets it, each draw of the children is
 * followed by the container drawing on the same canvas, and touch down, up and cancel become drag
 * start and idle. Run on the layer's thread, each of the two runnables first changes the
 * visibility of every child but the effect view and only then calls pendingState's onFinish, so
 * the effect hears back after the swap has happened.
 */
package com.obvalix.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obvalix.common.lockscreen.BaseEffectContainer;

/**
 * The host's drag layer: the effect view on top of the host's content (wallpaper and lock view,
 * added beneath it). The effect asks, through the two runnables, for the content to be hidden
 * while it draws it itself, and shown again.
 */
public class LockDragLayerEffect extends FrameLayout {

    /** Told when the layer has done what the effect asked. */
    public interface EffectCallback {
        void onFinish();
    }

    /** The callback of the runnable run next. */
    public volatile EffectCallback pendingState;

    public final Runnable addEffectRunnable = new Runnable() {
        @Override
        public void run() {
            setContentVisibility(View.INVISIBLE);
            pendingState.onFinish();
        }
    };

    public final Runnable removeEffectRunnable = new Runnable() {
        @Override
        public void run() {
            setContentVisibility(View.VISIBLE);
            pendingState.onFinish();
        }
    };

    private final BaseEffectContainer container;
    private final View effectView;

    public LockDragLayerEffect(Context context, BaseEffectContainer container) {
        super(context);
        this.container = container;
        effectView = container.getEffectView();
        // Added before any other child, so it sits at index 0 until the host inserts its content
        // at lower indices; FrameLayout draws children in index order, so the effect view then
        // draws last, over the content.
        addView(effectView);
    }

    private void setContentVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child but the effect view is switched, whatever its index, so the effect view
            // stays visible while the wallpaper and lock view are hidden.
            if (child != effectView) {
                child.setVisibility(visibility);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing and re-adding the layer therefore makes the next draw capture the lock screen
        // anew, which the capture test relies on.
        container.reset();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The children are drawn first, so the container draws on a canvas that already holds the
        // content; the second argument is always 0 here.
        container.postDispatchDraw(canvas, 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The container is told before the event reaches the children; moves and pointer events
        // only pass through, and the result is that of the normal dispatch.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                container.onDragStart();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                container.onIdle();
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
