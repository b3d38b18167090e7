/*
 * Holds shared static drawing values: a four-element tint array, plus touch and clip radii that
 * start at 0 and are set with no checks.
 */
package com.obvalix.soda.particle;

public class ParticleTheme
{
	public static final int [] tintColor = {70, 70, 70, 255};
	public static float touchRadius = 0;
	public static float clipRadius = 0;
	public static void setClipRadius(float radius)
	{
		clipRadius = radius;
	}
	
	public static void setTouchRadius(float radius)
	{
		touchRadius = radius;
	}
}
