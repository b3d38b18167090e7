package com.obvalix.soda.particle;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.obvalix.common.gl.BaseParticle;
import com.obvalix.common.gl.GeometryUpdater;
import com.obvalix.common.gl.GlUtil;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.gl.Texture;
import com.obvalix.common.gl.BatchGeometry;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * A particle set drawn as point sprites.  All particles of the set share the same sprite texture.
 */

public class RisingSmallParticleSet extends ParticleSet 
{
	private float alpha = 1.0f;
	private int alphaHandle = -1;

	private float radius = 0;
	private float radiusSquared = 0;

	private float largeSize = 0;
	private float mediumSize = 0;

	private int count = 0;
	private long lastTime = 0;
	
	private float dragRadius = 0;

	private float smallSize = 0;
	
	private float [] texCoords = null;
	private int texCoordLocation = 0;

	private FloatBuffer texCoordBuffer = null;
	
	private float minSpeed = 0;
	private float minDrift = 0;
	private float speedRange = 0;
	private float driftRange = 0;
	
	private float [] positions = null;
	private FloatBuffer positionBuffer = null;
	
	private BatchGeometry geometry = new BatchGeometry();
	
	private float centerX = 0;
	private float centerY = 0;
	
	/**
	 * Create a particle set and provide the texture that will be used as all particles sprites.
	 * @param context for resource/asset loading
	 * @param maxCount number of particles in the set
	 * @param tinfo texture information used for texturing all particles
	 */
	public RisingSmallParticleSet(
			Context context, 
			int maxCount, 
			Texture tinfo)
	{
		super(context, maxCount, tinfo);
		// largeSize also sets the radius margin.
		smallSize = GlUtil.scaleForDevice(context, 10);
		mediumSize = GlUtil.scaleForDevice(context, 15);
		largeSize = GlUtil.scaleForDevice(context, 20);
		speedRange = GlUtil.scaleForDevice(context, 0.06f);
		minSpeed = GlUtil.scaleForDevice(context, 0.02f);
		minDrift = GlUtil.scaleForDevice(context, 0.25f);
		driftRange = GlUtil.scaleForDevice(context, 0.06f);
	}
	
	/**
	 * Allow for a frame dropped to occur, but not a series of frames being dropped.  This method sets a threshold of dt that we will allow for a particle update.  
	 * @param dt the incoming time elapsed since the last update call
	 * @return a dt that capped the value provided for a frame dropped to avoid a particle "jump" if the particle state would update too much due to dt being too big.
	 */
	private long clampElapsed(long dt)
	{
		long newDt = dt;
		if(newDt > 16)
		{
			newDt = 16;
		}
		return newDt;
	}

	/**
	 * Fill the texture coordinate array for all particles with the visual attributes that will be used.
	 * @param particleCount the number of particles to fill the texture coordinate array for.
	 * @param particles the list of particles to extract the visual attributes (alpha and size in this case) to
	 */
	private void fillTexCoords(int particleCount, ArrayList <BaseParticle> particles)
	{
		for(int i = 0; i < particleCount; i++)
		{
			// Two floats per point: alpha then size, read through the "aUserAttrib" attribute.
			// Particle i writes slots 2i and 2i+1.
			final int VERTS_PER_POINT = 2;
			int vertsIdx = i * VERTS_PER_POINT;
			Particle p = (Particle) particles.get(i);
			texCoords[vertsIdx + 0] = p.alpha;
			texCoords[vertsIdx + 1] = p.size;
		}
	}
	
	/**
	 * Move a particle along its direction at its speed.
	 * @param dt time elapsed since the last update
	 * @param p the particle to update
	 */
	private void advanceParticle(long dt, Particle p)
	{
		p.x += (p.speedX * p.dirX * dt);
		p.y += (p.speedY * p.dirY * dt);
	}
	
	private boolean isWithinRadius(Particle p)
	{
		float sqDist = p.x * p.x + p.y * p.y;
		if(sqDist < radiusSquared)
		{
			return true;
		}
		return false;
	}

	/**
	 * Accelerate and move only the particles that are still inside the radius.
	 * @param now the current time in milliseconds
	 */
	private void advanceInside(long now)
	{
		final long dt = clampElapsed(now - lastTime);
		for(int i = 0; i < count; i++)
		{
			Particle p = (Particle) particles.get(i);
			if(isWithinRadius(p))
			{
				// Growth is per frame, not per millisecond, so it depends on frame rate. After 100
				// frames speed is about 1.65 times its start.
				final float xRate = 1.005f;
				p.speedX *= xRate;
				p.speedY *= xRate;
				updateDirection(p);
				advanceParticle(dt, p);
			}
		}
	}
	
	private void placeOnCircle(Particle p)
	{
		// Sets only position, not speed or direction. The angle lies within half a turn centred on
		// -scale - pi/2.
		float placeAngle = -scale - 1.570796f  + 3.141593f * (random.nextFloat() - 0.5f);
		p.x = radius * (float)Math.cos(placeAngle);
		p.y = radius * (float)Math.sin(placeAngle);
	}
	
	private void advanceAndRespawn(long now)
	{
		final long dt = clampElapsed(now - lastTime);
		for(int i = 0; i < count; i++)
		{
			Particle p = (Particle) particles.get(i);
			updateDirection(p);
			advanceParticle(dt, p);
			// Speed and angleOffset survive a respawn, including any growth from advanceInside.
			if(!isWithinRadius(p))
			{
				placeOnCircle(p);
			}
		}
	}
	
	private void aimFromCenter(Particle p)
	{
		float dx = p.x - centerX;
		float dy = p.y - centerY;
		float invDist = 0;
		float dist = (float)Math.hypot(dx, dy);
		if(Float.compare(dist, 0) != 0)
		{
			invDist = 1.0f / dist;
		}
		p.dirX = invDist * dx;
		p.dirY = invDist * dy;
	}

	private void advanceAll(long now)
	{
		final long dt = clampElapsed(now - lastTime);
		for(int i = 0; i < count; i++)
		{
			Particle p = (Particle) particles.get(i);
			advanceParticle(dt, p);
		}
	}
	
	/**
	 * Update the direction of the particle passed in from the set's angle and the particle's own angle offset.
	 * @param p particle to update
	 */
	private void updateDirection(Particle p)
	{
		p.dirX = (float)(-1.0f * Math.cos(scale + p.angleOffset + 1.570796f));
		p.dirY = (float)Math.sin(scale + p.angleOffset + 1.570796f);
	}
	
	/**
	 * Initialize point sprite geometry and texture coordinate buffers for particles...
	 */
	private void createBuffers()
	{
		// One vertex of two floats per particle, drawn as a point.
		positions = geometry.createVertices(count, 2, 1);
		final int VERTS_PER_POINT = 2;
		texCoords = new float[count * VERTS_PER_POINT];
		GeometryUpdater.updatePositions(geometry, count, particles);
		fillTexCoords(count, particles);
		positionBuffer = GlUtil.createFloatBuffer(positions);
		texCoordBuffer = GlUtil.createFloatBuffer(texCoords);
	}
	
	/**
	 * Create randomly-sized particles that will fill the point sprite and texture buffers nicely...
	 */
	private void createParticles()
	{
		for(int i = 0; i < count; i++)
		{
			Particle p = new Particle(i);
			p.x = 0;
			p.y = 0;
			p.baseSize = pickSize();
			p.size = p.baseSize;
			// baseAlpha is one of 0.2, 0.4, 0.6 or 0.8, each equally likely.
			p.baseAlpha = 0.20f * (random.nextInt(4) + 1);
			p.alpha = p.baseAlpha;
			particles.add(p);
		}
	}
	
	/**
	 * Pick one of three point sprite sizes for a particle.
	 * @return a float value that should map to an implementation-defined point sprite size
	 */
	private float pickSize()
	{
		// 0 picks smallSize, 1 mediumSize and 2 largeSize, each with one chance in three.
		int sizeIdx = random.nextInt(3);
		float mSize;
		switch(sizeIdx)
		{
		case 0: mSize = smallSize; break;
		case 1: mSize = mediumSize; break;
		default: mSize = largeSize; break;
		}
		
		return mSize;
	}
	
	private void resetParticles()
	{
		for(int i = 0; i < count; i++)
		{
			Particle p = (Particle) particles.get(i);
			placeOnCircle(p);
			p.angleOffset = 3.141593f * (0.3f * (random.nextFloat() - 0.5f));
			p.speedY = p.speedX = minSpeed + (random.nextFloat() * speedRange);
		}
		lastTime = System.currentTimeMillis();
	}
	
	private void updateParticles()
	{
		/**
		 * Update / set positions according to state
		 */
		final long t = System.currentTimeMillis();
		// Ordinals 0, 1 and 2 select respawn, inside-only and all-particle updates, as in
		// RisingBigParticleSet.
		switch(state.ordinal())
		{
		case 0:
			advanceAndRespawn(t);
			break;
		case 1:
			advanceInside(t);
			break;
		case 2:
			advanceAll(t);
			break;
		default:
			Log.d("quilt RisingSmallParticleSet",
				"updateParticles() mAnimMode is not set");
				break;
		}
		// Updated in every branch, so dt never spans more than one call.
		lastTime = t;
	}
	
	@Override
	public void setAlpha(float a)
	{
		alpha = a;
	}
	
	@Override
	public void setRadius(float distance)
	{
		dragRadius = GlUtil.scale(distance);
	}
	
	@Override
	public void setCenter(float x, float y)
	{
		centerX = GlUtil.scale(x) - width * 0.5f;
		centerY = height * 0.5f - GlUtil.scale(y);
		resetParticles();
	}
	
	@Override
	public void bindShaderLocations()
	{
		ShaderProgram program = getProgram();
		texCoordLocation = GLES20.glGetAttribLocation(program.getProgramHandle(), "aUserAttrib");
		alphaHandle = program.getUniformLocation("uAlpha");
		GLES20.glUniform1f(alphaHandle, 1.0f);
	}
	
	@Override
	protected void initParticleSet()
	{
		final float margin = GlUtil.scale(largeSize);
		// Half the screen diagonal plus half the margin; the strict distance test in
		// isWithinRadius uses its square.
		radius = 0.5f * (float)Math.hypot(width, height) + 0.5f * margin;
		radiusSquared = radius * radius;
		count = getParticleCount();
		createParticles();
		createBuffers();
		lastTime = System.currentTimeMillis();
	}
	
	@Override
	protected void drawParticles()
	{
		ShaderProgram program = getProgram();
		
		// Client-side arrays are read at draw time, so the per-frame rewrites in updateFrame reach
		// GL without an upload.
		GLES20.glVertexAttribPointer(program.getPositionHandle(), 2, GLES20.GL_FLOAT, false, 
				8, positionBuffer);
		GLES20.glEnableVertexAttribArray(program.getPositionHandle());
		
		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 
				8, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(texCoordLocation);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 
				getTexture().getTextureId());
		
		// Draw the point sprites
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, count);
        
    	GLES20.glDisableVertexAttribArray(program.getPositionHandle());
    	GLES20.glDisableVertexAttribArray(texCoordLocation);
        
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}
	
	@Override
	protected void updateFrame()
	{
		GLES20.glUniform1f(alphaHandle, alpha);
		updateParticles();
        // Unlike the quad set, the vertex positions themselves are rebuilt every frame.
        GeometryUpdater.updatePositions(geometry, count, particles);
        // Rewinding to 0 lets the next draw read from the start of the buffer.
        positionBuffer.put(positions).position(0);
        fillTexCoords(count, particles);
        texCoordBuffer.put(texCoords).position(0);
	}

	@Override
	void prepare()
	{
		
	}
	
	@Override
	void teardown()
	{
		for(int i = 0; i < count; i++)
		{
			Particle p = (Particle) particles.get(i);
			aimFromCenter(p);
			p.speedX = random.nextFloat() * driftRange + minDrift;
			p.speedY = random.nextFloat() * driftRange + minDrift;
		}
	}
}
