/*
 * Fills the layer group with point-sprite particle sets: createLayers decodes each listed drawable
 * and adds one RisingSmallParticleSet per bitmap, which the inherited ParticleLayer methods then
 * update together.
 */
package com.obvalix.soda.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvalix.common.gl.Texture;
import com.obvalix.soda.R;

public class SmallParticleLayer extends ParticleLayer
{

	public SmallParticleLayer(Context context)
	{
		super(context);
	}

	@Override
	protected void createLayers()
	{
		int[] images = 
		{
				R.drawable.sodaparticle_small_01,
				R.drawable.sodaparticle_small_02,
		};

		for(int i = 0; i < images.length; i++)
		{
			Bitmap b = BitmapFactory.decodeResource(context.getResources(), 
					images[i]);
			// A drawable that fails to decode is skipped, so fewer sets than images may be added.
			if(b == null)
			{
				continue;
			}

			// Every set holds 10 particles.
			addLayer(new RisingSmallParticleSet(context,
					10, 
					new Texture(b, true)));
		}
	}
}
