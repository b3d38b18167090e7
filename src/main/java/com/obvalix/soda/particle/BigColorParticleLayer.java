/*
 * Builds the big colored particle layer: createLayers decodes each listed drawable and, for every
 * bitmap that decodes, adds one RisingBigColorParticleSet with maxCount 1, a texture made from
 * that bitmap and a size range of 100 to 120.
 */
package com.obvalix.soda.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvalix.common.gl.Texture;
import com.obvalix.soda.R;

public class BigColorParticleLayer extends ParticleLayer {   
	public BigColorParticleLayer(Context context) {
    	super(context);
	}
    
    @Override
    protected void createLayers() { 	
    	int i = 0; 
    	int[] ids = new int[] {
    			R.drawable.sodaparticle_big_01,
    			R.drawable.sodaparticle_big_02,
    			R.drawable.sodaparticle_big_03,
    			R.drawable.sodaparticle_big_11,
    			R.drawable.sodaparticle_big_12,
    			R.drawable.sodaparticle_big_14,
    			
    	};
    	
    	Bitmap bmp;
    	RisingBigColorParticleSet particleSet;
        for (i = 0; i < ids.length; i++) {
            bmp = BitmapFactory.decodeResource(context.getResources(), ids[i]);
            // A resource that fails to decode is skipped, so the layer can end up with fewer sets
            // than listed ids.
            if (bmp != null) {
            	particleSet = new RisingBigColorParticleSet(context, 1, new Texture(bmp, true));
            	particleSet.setSizeRange(100f, 120f);
                addLayer(particleSet);
            }   
        }
    }    
}
