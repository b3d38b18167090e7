package com.obvalix.soda.particle;

import android.content.Context;

import com.obvalix.common.core.DragEffect;
import com.obvalix.common.graphics.LayerGroup;
import com.obvalix.common.graphics.RenderLayer;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>Holds the particle sets and forwards events and updates from the outside to all of them, so that all particle sets change at the same time.</p>
 * 
 * @see ParticleSet
 */
public class ParticleLayer extends LayerGroup 
{
	public ParticleLayer(Context context)
	{
		super(context);
	}

	@Override
	protected void createLayers() 
	{

	}

	/**
	 * Pass the given event to every particle set.
	 * @param e the event to pass on
	 */
	public void dispatchEvent(DragEffect.State e)
	{
		ArrayList<RenderLayer> al = getLayers();
		final int particleLayerCount = al.size();
		for(int i = 0; i < particleLayerCount; i++)
		{
			// Every layer must be a ParticleSet; any other type throws ClassCastException.
			ParticleSet nextLayer = (ParticleSet) al.get(i);
			nextLayer.setState(e);
		}
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void updateAll(float scale)
	{
		// The raw cast only satisfies generics; a layer of another type still fails when next() is
		// assigned.
		Iterator<ParticleSet> it = (Iterator<ParticleSet>) (Iterator) layers.iterator();
		while(it.hasNext())
		{
			ParticleSet next = it.next();
			next.setScale(scale);
		}
	}

	public void pauseAll()
	{
		ArrayList<RenderLayer> particleLayers = getLayers();
		final int particleLayerCount = particleLayers.size();
		for(int i = 0; i < particleLayerCount; i++)
		{
			ParticleSet nt = (ParticleSet) particleLayers.get(i);
			// In both rising sets shown, prepare() does nothing.
			nt.prepare();
		}
	}
	
	public void initAll()
	{
		ArrayList<RenderLayer> particleLayers = getLayers();
		final int particleLayerCount = particleLayers.size();
		for(int i = 0; i < particleLayerCount; i++)
		{
			ParticleSet nt = (ParticleSet) particleLayers.get(i);
			// In the rising sets, teardown() aims each particle away from the center at a fresh
			// drift speed.
			nt.teardown();
		}
	}
}
