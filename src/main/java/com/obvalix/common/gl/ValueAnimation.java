/*
 * Wraps ValueAnimator so it can be driven from any thread: start and cancel only post to a
 * main-looper Handler, where the animator is made, replaced and cancelled, so the animator is only
 * touched on that thread. One AnimationFrame is reused for every step. running is set at once on
 * the caller's thread and cleared by cancel or by a natural end.
 */
package com.obvalix.common.gl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.LinearInterpolator;

/**
 * A linear animation of one value, run on the main looper whatever thread starts or cancels it.
 * The listener gets every step, and onEnd() only when the animation ends, not when it is cancelled.
 */
public class ValueAnimation {
    private final AnimationListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AnimationFrame frame = new AnimationFrame();
    private long delay = 0;
    private long duration = 0;
    private volatile boolean running = false;
    private ValueAnimator animator;

    public ValueAnimation(AnimationListener listener) {
        this.listener = listener;
    }

    public void setTiming(long delayMs, long durationMs) {
        delay = delayMs;
        duration = durationMs;
    }

    /** Running from this call to the end, the delay included. */
    public boolean isRunning() {
        return running;
    }

    public void start(final float from, final float to) {
        // Timing is copied now, so a setTiming after start does not change this run.
        final long startDelay = delay;
        final long length = duration;
        running = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cancelling the previous animator fires its cancel listener, so it never reports
                // onEnd.
                if (animator != null) {
                    animator.cancel();
                }
                final ValueAnimator current = ValueAnimator.ofFloat(from, to);
                animator = current;
                running = true;
                current.setInterpolator(new LinearInterpolator());
                current.setStartDelay(startDelay);
                current.setDuration(length);
                current.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The same frame object carries every step, so a listener that keeps the
                        // value must copy it.
                        frame.value = (Float) animation.getAnimatedValue();
                        listener.onUpdate(frame);
                    }
                });
                current.addListener(new AnimatorListenerAdapter() {
                    // One flag per animator, so an old animator's cancel cannot affect the new
                    // one.
                    private boolean cancelled = false;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The identity check also drops a late end from an animator that a newer
                        // start has already replaced.
                        if (!cancelled && animator == current) {
                            running = false;
                            listener.onEnd();
                        }
                    }
                });
                current.start();
            }
        });
    }

    public void cancel() {
        running = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (animator != null) {
                    animator.cancel();
                }
            }
        });
    }
}
