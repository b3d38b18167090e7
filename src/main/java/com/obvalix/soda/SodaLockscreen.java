package com.obvalix.soda;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.obvalix.common.BaseLockscreen;
import com.obvalix.common.widget.EffectBridge;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.soda.effect.bridge.SodaEffectBridge;
import com.obvalix.soda.container.SodaEffectContainer;
import com.obvalix.soda.particle.SodaParticleRenderer;

/**
 * Lockscreen that connects the soda particle renderer to the drag layer effect, so the renderer
 * can ask the layer to add or remove effects.
 */
public class SodaLockscreen extends BaseLockscreen {

    private LockDragLayerEffect mLockDragLayerEffect;

    public SodaLockscreen(Context context, Context packageContext) {
        super(context, packageContext);
    }

    /**
     * Each callback posts the matching runnable with its own state, so the add or remove runs on
     * the thread that owns the drag layer view.
     */
    private SodaParticleRenderer.EffectListener mSodaParticleCallBack = new SodaParticleRenderer.EffectListener() {

        @Override
        public void addEffectCallback(final LockDragLayerEffect.EffectCallback state) {
            // The layer's runnable reads pendingState when it runs, so the state is assigned on
            // the layer's thread right before it, where a later callback cannot overwrite it.
            mLockDragLayerEffect.post(new Runnable() {
                @Override
                public void run() {
                    mLockDragLayerEffect.pendingState = state;
                    mLockDragLayerEffect.addEffectRunnable.run();
                }
            });
        }

        @Override
        public void removeEffectCallback(final LockDragLayerEffect.EffectCallback state) {
            mLockDragLayerEffect.post(new Runnable() {
                @Override
                public void run() {
                    mLockDragLayerEffect.pendingState = state;
                    mLockDragLayerEffect.removeEffectRunnable.run();
                }
            });
        }
    };

    @Override
    public EffectBridge getEffectBridge(LockDragLayerEffect lockDragLayerEffect, GLSurfaceView.Renderer rdr) {
        // Must be stored before the listener is registered, because both callbacks dereference
        // this field. rdr must be a SodaParticleRenderer or the cast throws.
        mLockDragLayerEffect = lockDragLayerEffect;
        SodaEffectBridge effectBridge = new SodaEffectBridge();
        ((SodaParticleRenderer)rdr).setListener(mSodaParticleCallBack);
        return effectBridge;
    }

    public int getLockSoundResourceId() {
        return R.raw.soda_lock;
    }

    @Override
    public com.obvalix.common.lockscreen.BaseEffectContainer getEffectContainer(
            Context context, View wallpaper, float touchRadiusRate, float clipRadiusRate, View lockView) {
        return new SodaEffectContainer(context, wallpaper, touchRadiusRate, clipRadiusRate, lockView);
    }
}
