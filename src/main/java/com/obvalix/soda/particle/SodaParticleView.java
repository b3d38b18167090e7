/*
 * GL view that forwards touch, hover and icon calls to its renderer and requests a render after
 * each one; with a null renderer it returns false, or only logs for setIcon.
 */
package com.obvalix.soda.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.obvalix.common.core.render.BaseRenderer;
import com.obvalix.common.gl.BaseGLView;
import com.xlocker.core.sdk.LogUtil;

public class SodaParticleView extends BaseGLView {

    public SodaParticleView(Context context, BaseRenderer renderer) {
		super(context, renderer);
	}

	/**
	 * Casts the renderer, so it must be a SodaParticleRenderer.
	 */
	public void setIcon(Bitmap bitmap, float x, float y)
	  {
	    if (this.renderer != null)
	    {
	      ((SodaParticleRenderer)this.renderer).setIcon(bitmap, x, y);
	      requestRender();
	    }
	    else
	    {
	      LogUtil.e("quilt SodaParticleView", "setIcon() mRenderer is null");
	    }
	  }

	@Override
	public boolean onTouchDown(float x, float y, float id) {
		// Returns true only when a renderer took the touch.
		boolean result = false;
		if (this.renderer != null)
		{
		  this.renderer.onTouchDown(x, y, id);
		  requestRender();
		  result = true;
		}
		return result;
	}

	@Override
	public boolean onTouchMove(float x, float y, float id) {
		boolean result = false;
		if (this.renderer != null)
		{
		  this.renderer.onTouchMove(x, y, id);
		  requestRender();
		  result = true;
		}
		return result;
	}

	@Override
	public void onTouchUp(float x, float y, float id) {
		if (this.renderer != null)
		{
		  this.renderer.onTouchUp(x, y, id);
		  requestRender();
		}
	}
	
	@Override
	public boolean onHoverEvent(MotionEvent event) {
		return this.renderer != null ? this.renderer.handleHoverEvent(event) : false;
	  }
}
