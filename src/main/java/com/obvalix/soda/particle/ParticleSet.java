/*
 * Common base of the soda particle sets: the renderer's drag state and scale are stored here for
 * subclasses to read each frame, and moving the emitter also recomputes the spread that subclasses
 * get through getSpread. prepare and teardown are package-private, so only classes in this
 * package, the tests among them, can call them.
 */
package com.obvalix.soda.particle;

import android.content.Context;

import com.obvalix.common.core.DragEffect;
import com.obvalix.common.gl.ParticleSystem;
import com.obvalix.common.gl.Texture;

/**
 * Base for the particle sets: it stores the drag state and the per-frame scale. The frame, reset
 * and unlock hooks do nothing by default.
 */
public abstract class ParticleSet extends ParticleSystem {
	protected DragEffect.State state = DragEffect.State.NONE;
	private Context context = null;
	/**
	 * Stays 0 until setScale is called.
	 */
	protected float scale = 0;
    private float spread = 0;

	public ParticleSet(Context context, int maxCount, Texture texture) {
		super(context, maxCount, texture);
		this.context = context;
	}

	public void setState(DragEffect.State state) {
		this.state = state;
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
        // Spread grows with vertical position. Emitter size 10 at y 500 gives 50.
        spread = getEmitter().getSize() * (y * 0.01f);
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	abstract void prepare();

	abstract void teardown();

	@Override
	protected void onFrame() {
	}

	@Override
	protected void onReset() {
	}

	@Override
	protected void onUnlock() {
	}

    float getSpread() {
        return spread;
    }


}
