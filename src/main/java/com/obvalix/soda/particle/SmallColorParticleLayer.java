/*
 * Builds the small colored particle layer the same way: each listed drawable that decodes becomes
 * one RisingBigParticleSet with maxCount 2 and sizes of 100 to 120, added in list order.
 */
package com.obvalix.soda.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvalix.common.gl.Texture;
import com.obvalix.soda.R;

public class SmallColorParticleLayer extends ParticleLayer {   
	public SmallColorParticleLayer(Context context) {
    	super(context);
	}
    
    @Override
    protected void createLayers() { 	
    	int i = 0; 
    	int[] ids = new int[] {
    			R.drawable.sodaparticle_big_06,
    			R.drawable.sodaparticle_big_16,
    	};
    	
    	Bitmap bmp;
    	RisingBigParticleSet particleSet;
        for (i = 0; i < ids.length; i++) {
            bmp = BitmapFactory.decodeResource(context.getResources(), ids[i]);
            // A null bitmap from a failed decode adds no set.
            if (bmp != null) {
            	particleSet = new RisingBigParticleSet(context, 2, new Texture(bmp, true));
            	particleSet.setSizeRange(100f, 120f);
                addLayer(particleSet);
            }   
        }
    }    
}
