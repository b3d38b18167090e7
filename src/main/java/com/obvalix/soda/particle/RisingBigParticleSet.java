package com.obvalix.soda.particle;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.obvalix.common.gl.BaseParticle;
import com.obvalix.common.gl.GeometryUpdater;
import com.obvalix.common.gl.GlUtil;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.gl.RenderState;
import com.obvalix.common.gl.Texture;
import com.obvalix.common.gl.BatchGeometry;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Draws each particle as a textured quad of four vertices. Positions, texture coordinates and
 * indices live in static VBOs. Alpha is read per vertex from a client-side buffer that is
 * rewritten every frame.
 */
public class RisingBigParticleSet extends ParticleSet 
{
	private float alpha = 1.0f;
	private int alphaHandle = -1;

	private float radius = 0;
	private float radiusSquared = 0;

	private short[] indices = null;
	private ShortBuffer indexBuffer = null;

	private int count = 0;
	private long lastTime = 0;
	
	private float dragRadius = 0;

	private float [] texCoords = null;
	private FloatBuffer texCoordBuffer = null;
	
	private int texCoordLocation = 0;

	private RenderState spriteDrawer = null;

	private float [] alphaValues = null;
	
	private int alphaLocation = 0;
	private FloatBuffer alphaBuffer = null;
	
	// Create one set of buffers for all particles.
	private int[] buffers = null;
	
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
	public RisingBigParticleSet(
			Context context, 
			int maxCount, 
			Texture tinfo)
	{
		super(context, maxCount, tinfo);
		speedRange = GlUtil.scaleForDevice(context, 0.055f);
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
		// Caps the step at 16 ms, so a 200 ms gap moves particles only as far as one 16 ms frame.
		// Negative values pass through unchanged.
		if(newDt > 16)
		{
			newDt = 16;
		}
		return newDt;
	}

	/**
	 * Fill the per-vertex alpha array for all particles.
	 * @param particleCount the number of particles to fill the alpha array for.
	 * @param particles the list of particles to take the alpha values from
	 */
	private void fillAlphaValues(int particleCount, ArrayList <BaseParticle> particles)
	{
		for(int i = 0; i < particleCount; i++)
		{
			// Each quad's four vertices carry the same alpha, so particle i writes slots 4i to
			// 4i+3; particle 2 fills 8 to 11. alphaValues must hold at least particleCount * 4
			// floats.
			final int VERTS_PER_POINT = 1;
			final int VERTS_PER_PARTICLE = VERTS_PER_POINT * 4;
			int vertsIdx = i * VERTS_PER_PARTICLE;
			
			Particle p = (Particle) particles.get(i);
			alphaValues[vertsIdx + 0] = p.alpha;
			alphaValues[vertsIdx + 1] = p.alpha;
			alphaValues[vertsIdx + 2] = p.alpha;
			alphaValues[vertsIdx + 3] = p.alpha;
		}
	}
	
	/**
	 * Move a particle along its direction at its speed.
	 * @param dt time elapsed since the last update
	 * @param p the particle to update
	 */
	private void advanceParticle(long dt, Particle p)
	{
		// dt is in milliseconds, so speed is pixels per millisecond. Speed 0.05 with dir 1 over 16
		// ms moves 0.8 px.
		p.x += (p.speedX * p.dirX * dt);
		p.y += (p.speedY * p.dirY * dt);
	}
	
	private boolean isWithinRadius(Particle p)
	{
		// Measured from the origin, not from centerX/centerY. The test is strict, so a particle
		// exactly on the radius counts as outside.
		float sqDist = p.x * p.x + p.y * p.y;
		if(sqDist < radiusSquared)
		{
			return true;
		}
		return false;
	}

	/**
	 * Move only the particles that are still inside the radius.
	 * @param now the current time in milliseconds
	 */
	private void advanceInside(long now)
	{
		final long dt = clampElapsed(now - lastTime);
		// Particles already outside the radius are left where they are and do not respawn.
		for(int i = 0; i < count; i++)
		{
			Particle p = (Particle) particles.get(i);
			if(isWithinRadius(p))
			{
				updateDirection(p);
				advanceParticle(dt, p);
			}
		}
	}
	
	private void placeOnCircle(Particle p)
	{
		// Sets only position, not speed or direction. The random term spans -pi/2 to +pi/2 around
		// -scale - pi/2, so with scale 0 the angle lies between -pi and 0, on the negative-y half
		// of the circle.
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
			if(!isWithinRadius(p))
			{
				// Toggle particle alpha...
				if(p.alpha == 1.0f)
				{
					p.alpha = 0.5f;
				}
				else
				{
					p.alpha = 1.0f;
				}
				
				// Offset lies within about ±0.15 pi, roughly ±27 degrees.
				p.angleOffset = 3.141593f * (0.3f * (random.nextFloat() - 0.5f));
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
		// A particle exactly at the center gets a zero direction instead of a division by zero, so
		// it does not move.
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
		// With scale 0 and offset 0 this gives (0, 1): motion toward positive y, away from the
		// spawn half chosen in placeOnCircle.
		p.dirX = (float)(-1.0f * Math.cos(scale + p.angleOffset + 1.570796f));
		p.dirY = (float)Math.sin(scale + p.angleOffset + 1.570796f);
	}
	
	/**
	 * Initialize quad geometry, texture coordinate, index and alpha buffers for particles...
	 */
	private void createBuffers()
	{
		// Two floats per vertex and four vertices per quad, with six indices (two triangles) per
		// quad. Particles must already exist, because positions and alpha are read from them.
		positions = geometry.createVertices(count, 2, 4);
		texCoords = geometry.createTexCoords(count, 2, 4);
		indices = geometry.createIndices(count, 6);
		alphaValues = new float[count * 1 * 4];
		GeometryUpdater.updatePositions(geometry, count, particles);
		GeometryUpdater.setupTexCoords(geometry, count);
		fillAlphaValues(count, particles);
		positionBuffer = GlUtil.createFloatBuffer(positions);
		
		
		texCoordBuffer = GlUtil.createFloatBuffer(texCoords);
		indexBuffer = GlUtil.createShortBuffer(indices);
		alphaBuffer = GlUtil.createFloatBuffer(alphaValues);
	}
	
	/**
	 * Create the particles with the set's sprite size and full alpha.
	 */
	private void createParticles()
	{
		for(int i = 0; i < count; i++)
		{
			Particle p = new Particle(i);
			p.baseSize = getParticleSize();
			p.size = p.baseSize;
			p.baseAlpha = 1.0f;
			p.alpha = p.baseAlpha;
			p.x = 0;
			p.y = 0;
			particles.add(p);
		}
	}
	
	private void uploadBuffers()
	{
		// Allocate three VBO handles: positions, texture coordinates and indices
		buffers = new int[3];
		// The alpha buffer gets no VBO; it stays client-side so updateFrame can rewrite it.
		GLES20.glGenBuffers(3, buffers, 0);
		// Bind to the buffer. Future commands will affect this buffer specifically.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
		// Sizes are in bytes: 4 per float here and 2 per short for the indices.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, positionBuffer.capacity() * 4,
		        positionBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4,
		        texCoordBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[2]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2,
		        indexBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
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
		// Restarting the clock keeps the first dt after a reset from spanning the idle time.
		lastTime = System.currentTimeMillis();
	}
	
	private void updateParticles()
	{
		/**
		 * Update / set positions according to state
		 */
		final long t = System.currentTimeMillis();
		// Ordinals 0, 1 and 2 select respawn, inside-only and all-particle updates. Any other value
		// only logs.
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
			Log.d("quilt RisingBigWhiteParticleSet",
				"updateParticles() mAnimMode is not set");
				break;
		}
		// Updated in every branch, including the default, so dt never accumulates across frames.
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
		// Moving the center also respawns every particle on the circle and restarts timing.
		resetParticles();
	}
	
	@Override
	public void bindShaderLocations()
	{
		ShaderProgram program = getProgram();
		texCoordLocation = GLES20.glGetAttribLocation(program.getProgramHandle(), "aTexCoord");
		alphaLocation = GLES20.glGetAttribLocation(program.getProgramHandle(), "aUserAttrib");
		alphaHandle = program.getUniformLocation("uAlpha");
		GLES20.glUniform1f(alphaHandle, 1.0f);
	}
	
	@Override
	protected void initParticleSet()
	{
		final float margin = GlUtil.scale(getSpread());
		// Half the screen diagonal plus half the margin. On 1080x1920 the diagonal is about 2203,
		// so radius is about 1101 + margin/2.
		radius = 0.5f * (float)Math.hypot(width, height) + 0.5f * margin;
		radiusSquared = radius * radius;
		// count must be set first: createParticles, createBuffers and uploadBuffers all size their
		// data from it, and must run in this order.
		count = getParticleCount();
		createParticles();
		createBuffers();
		uploadBuffers();
		lastTime = System.currentTimeMillis();
	}
	
	@Override
	protected void drawParticles()
	{
		ShaderProgram program = getProgram();
		
		if(spriteDrawer == null)
        {
    		spriteDrawer = new RenderState(program);
        }
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 
				getTexture().getTextureId());
    	
		GLES20.glEnableVertexAttribArray(alphaLocation);
		// Prepare the alpha coordinate data
		GLES20.glVertexAttribPointer(alphaLocation, 1, GLES20.GL_FLOAT, false, 4, alphaBuffer);
    	
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
		GLES20.glEnableVertexAttribArray(program.getPositionHandle());
		// Prepare the position data
		GLES20.glVertexAttribPointer(program.getPositionHandle(), 2, GLES20.GL_FLOAT, false, 8, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
		GLES20.glEnableVertexAttribArray(texCoordLocation);
		// Prepare the texture coordinate data
		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[2]);
		
		// Draw each particle quad
		for(int i = 0; i < count; i++)
		{
			Particle p = (Particle) particles.get(i);
        	// Quad positions in the VBO never change; each particle's movement comes only from
        	// this translation.
        	spriteDrawer.loadIdentity();
        	spriteDrawer.translate(p.x, p.y, 0);
        	// Don't rotate sprites...
        	spriteDrawer.apply();
            // Offset is in bytes: 6 indices × 2 bytes each, so particle 3 starts at 36.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, i * 6 * 2);
		}
        
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    	
        GLES20.glDisableVertexAttribArray(program.getPositionHandle());
        GLES20.glDisableVertexAttribArray(alphaLocation);
        
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}
	
	@Override
	protected void updateFrame()
	{
		GLES20.glUniform1f(alphaHandle, alpha);
		updateParticles();
        fillAlphaValues(count, particles);
        // Rewinding to 0 lets the next draw read the array from its start.
        alphaBuffer.put(alphaValues).position(0);
	}
	
	@Override
	void prepare()
	{
		
	}

	@Override
	void teardown()
	{
		// Directions set here are kept by advanceAll, the only update that does not recompute
		// them.
		for(int i = 0; i < count; i++)
		{
			Particle p = (Particle) particles.get(i);
			aimFromCenter(p);
			p.speedX = random.nextFloat() * driftRange + minDrift;
			p.speedY = random.nextFloat() * driftRange + minDrift;
		}
	}
}
