/*
 * Abstract base that stores the host's context and the theme package's context and declares the
 * two factories a concrete lockscreen must supply: one builds the EffectBridge joining a
 * LockDragLayerEffect to a GL renderer, the other builds the effect container around the wallpaper
 * and lock views.
 */
package com.obvalix.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.obvalix.common.lockscreen.BaseEffectContainer;
import com.obvalix.common.widget.EffectBridge;
import com.obvalix.common.widget.LockDragLayerEffect;

/**
 * Entry point the host creates: it gets the host's context and the theme package's context.
 */
public abstract class BaseLockscreen {
    protected final Context context;
    /**
     * Kept apart from context, so subclasses can reach resources of the theme package as well as
     * the host's.
     */
    protected final Context packageContext;

    public BaseLockscreen(Context context, Context packageContext) {
        this.context = context;
        this.packageContext = packageContext;
    }

    public abstract EffectBridge getEffectBridge(LockDragLayerEffect lockDragLayerEffect, GLSurfaceView.Renderer renderer);

    public abstract BaseEffectContainer getEffectContainer(
            Context context, View wallpaper, float touchRadiusRate, float clipRadiusRate, View lockView);
}
