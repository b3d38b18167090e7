/*
 * Builds the small particle layers. For each of the six drawables that decodes, two layers share
 * the bitmap: a ring set of 8 particles and a rising set of 7. Drawables that fail to decode are
 * skipped, so there are twice as many layers as decoded bitmaps.
 */
package com.obvalix.soda.particle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvalix.soda.R;

public class SodaSmallParticles extends ParticleLayer {

    public SodaSmallParticles(Context context) {
        super(context);
    }

    @Override
    protected void createLayers() {
        int[] particles = new int[] {
            R.drawable.sodaparticle_small_01,
            R.drawable.sodaparticle_small_02, 
            R.drawable.sodaparticle_small_03, 
            R.drawable.sodaparticle_small_04, 
            R.drawable.sodaparticle_small_05, 
            R.drawable.sodaparticle_small_06,
        };

        for (int i = 0; i < particles.length; ++i) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), particles[i]);

            if (bitmap != null) {
                SodaCenterParticleSet array = new SodaCenterParticleSet(context, 8,
                        new com.obvalix.common.gl.Texture(bitmap, false));
                // Ring particles live 600 to 800 ms, while rising particles use 0 to 1000 ms; both
                // are 32 to 95 in size.
                array.setLifetimeRange(600L, 800L);
                array.setSizeRange(32.0F, 95.0F);
                addLayer(array);

                CenterRisingParticleSet risingArray = new CenterRisingParticleSet(context, 7,
                        new com.obvalix.common.gl.Texture(bitmap, true));
                risingArray.setLifetimeRange(0L, 1000L);
                risingArray.setSizeRange(32.0F, 95.0F);
                addLayer(risingArray);
            }
        }
    }
}
