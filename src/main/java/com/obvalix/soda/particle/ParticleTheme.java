package com.obvalix.soda.particle;

public class ParticleTheme
{
	/**
	 * Static and shared, so every reader sees changes at once.
	 */
	public static final int [] tintColor = {70, 70, 70, 255};
	public static float glowAlpha = 0;
	public static float glowRadius = 0;
	public static void setGlowRadius(float gRadius)
	{
		glowRadius = gRadius;
	}
	
	public static void setGlowAlpha(float a)
	{
		glowAlpha = a;
	}
}
