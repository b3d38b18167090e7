/*
 * Animates a ring of point sprites around a movable center and draws them all in one OpenGL call.
 * initParticleSet creates the particles and their client-side arrays, and setCenter seeds them on
 * a circle around the center with staggered start times. Each updateFrame writes uAlpha, advances
 * the particles by the step that the inherited state's ordinal picks, and rewrites the position
 * and alpha/size arrays that drawParticles passes to GL. Particles stay hidden until their start
 * time and fade in; while recycling or spreading they stay pinned to the circle for their first
 * lifetime before moving off. teardown sends them outward at a higher speed, prepare restores
 * their base speeds, and the last field keeps the previous update time so each step can be
 * clamped.
 */
package com.obvalix.soda.particle;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.obvalix.common.gl.BaseParticle;
import com.obvalix.common.gl.BatchGeometry;
import com.obvalix.common.gl.GeometryUpdater;
import com.obvalix.common.gl.GlUtil;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.gl.Texture;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class CenterRisingParticleSet extends ParticleSet {
    private float alpha = 1.0f;          // alpha of all the particles

    // attribute, uniform 
    private int aUserAttrib = 0;
    /**
     * Location of the uAlpha uniform; it is -1 until bindShaderLocations runs.
     */
    private int mAlphaHandle = -1;

    /**
     * Square of the bounds radius, so isInBounds can compare without a square root; set in
     * initParticleSet.
     */
    private float radiusSquared = 0.0f;
    private int mParticleCount = 0;

    //keep track of last update time
    private long last = 0;
    /**
     * Radius of the spawn circle around the center, set through setRadius and read by
     * placeOnCircle.
     */
    private float baseRadius = 0f;
    /**
     * Full width of the random band around baseRadius: each radiusOffset lies in [-radiusSpread/2,
     * radiusSpread/2).
     */
    private float radiusSpread = 0f;
    
    /**
     * Two floats per particle, alpha then size, matching the 8-byte stride that drawParticles
     * gives aUserAttrib.
     */
    private float[] particleAttribs = null;
    
    private FloatBuffer vertexBuffer = null;
    
    private float minSpeed = 0f;
    private float teardownMinSpeed = 0f; // speed
    private float teardownSpeedRange = 0f;
    private float speedRange = 0f;
    private float[] vertices = null;
    private FloatBuffer particleAttribBuffer = null;
    private BatchGeometry batchGeometry = new BatchGeometry();
    private float centerX = 0f;
    private float centerY = 0f;
    
    public CenterRisingParticleSet(Context context, int maxCount, Texture tex) {
        super(context, maxCount, tex);
        
        teardownMinSpeed = GlUtil.scaleForDevice(context, 0.25f);
        teardownSpeedRange = GlUtil.scaleForDevice(context, 0.06f);
        
        speedRange = GlUtil.scaleForDevice(context, 0.06f);
        minSpeed = GlUtil.scaleForDevice(context, 0.02f);
        
        // for radius calculation
        radiusSpread = GlUtil.scaleForDevice(context, 1.67f);      
   }
    
    // limits the time step to 16 ms
    private long clampDelta(long n) {
    	// A 40 ms gap between updates moves particles as if only 16 ms had passed, so a stalled
    	// frame cannot make them jump.
    	if (n>16) n = 16;
    	return n;
    }
    
    private void fillParticleAttribs(int count, ArrayList<BaseParticle> list) {
    	for (int j=0; j<count; ++j) {
    		Particle p = (Particle) list.get(j);
        	int offset = j*2;
        	particleAttribs[offset+0] = p.alpha;
        	particleAttribs[offset+1] = p.size;
        }     	
    }

    private void move(long delta, Particle particle) {
        // Distance is direction times speed times milliseconds; speedX and speedY can differ after
        // teardown, which bends the path off the direction vector.
        particle.x += particle.dirX * particle.speedX * delta;
        particle.y += particle.dirY * particle.speedY * delta;
    }
    
    private boolean isInBounds(Particle particle) {
    	// The bounds circle is centered on the origin, not on centerX/centerY.
    	return ((particle.x * particle.x) + (particle.y * particle.y) < radiusSquared);
    }
    
    /**
     * Speed-up step: particles keep fading in and turning with aimByAngle, and their speed grows
     * by 0.5% per call, so after 100 updates it is about 1.65 times larger. A particle outside the
     * bounds is neither moved nor recycled, so it stays where it left.
     */
    private void updateSpeedingUp(long now) {
    	long diff = clampDelta(now - last);
    	long elapsed;
    	float time;
    	
    	for (int i=0; i<mParticleCount; ++i) {      
            Particle particle = (Particle) particles.get(i);  
            elapsed = now - particle.startTime;
            // time is the elapsed fraction of the lifetime: with a 2000 ms lifetime and 100 ms
            // elapsed it is 0.05.
            time = elapsed * particle.lifeRate;
            // A negative elapsed means the start time set by resetParticles is still ahead, so the
            // particle stays invisible.
            if (elapsed < 0) {
                particle.alpha = 0;
                continue;
            } 
            
            particle.alpha = particle.baseAlpha;
            particle.size = fadeIn(time) * particle.baseSize;
            if (!isInBounds(particle)) {
            	continue;
            }
            particle.speedX *= 1.005f;
            particle.speedY *= 1.005f;
            
            aimByAngle(particle);
            move(diff, particle);
        }        
    }
    
    /**
     * Sets dir to the unit vector from the center to the particle: an offset of (3, 4) gives
     * length 5 and direction (0.6, 0.8). A particle exactly on the center gets a zero direction
     * and does not move.
     */
    private void aimAwayFromCenter(Particle particle) {
    	float length = (float) Math.hypot(particle.x - centerX, particle.y - centerY);
    	
    	float value = 0.0f;
    	if (Float.compare(length, 0.0f) != 0) {
    		value = 1.0f / length;
    	}
    	
    	particle.dirX = (particle.x - centerX) * value;
    	particle.dirY = value * (particle.y - centerY);
    }
    
    /**
     * Idle step: each particle stays pinned to the circle for its first lifetime and then flies
     * along aimByAngle, which recomputes its direction on every update.
     */
    private void updateRecycling(long now) {
    	long diff = clampDelta(now - last);
    	
    	long elapsed;
    	float time;
    	
    	for (int i=0; i<mParticleCount; ++i) { 
            Particle particle = (Particle) particles.get(i);
            elapsed = now - particle.startTime;
            time = elapsed * particle.lifeRate;
            if (elapsed < 0) {
                particle.alpha = 0;
                continue;
            }
            
            particle.alpha = particle.baseAlpha;
            particle.size = fadeIn(time) * particle.baseSize;
            
            if (time < 1.0f) {
            	// keep the particle on the circle around the center until it starts moving
            	placeOnCircle(particle);
            } else {
            	aimByAngle(particle);
                move(diff, particle);
            } 
            
            if (!isInBounds(particle)) {
        		// recycle the particle and rise up again
                particle.angle = 6.283185f * random.nextFloat();
                // Clearing the direction and restarting the clock at now makes time 0 on the next
                // update, which pins the particle at its new angle on the circle and fades it in
                // again.
                particle.dirX = 0;
                particle.dirY = 0;
                particle.startTime = now;
            }
        }
    }
    
    /**
     * Ramps linearly from 0 to 1 over the first tenth of the lifetime: time 0.05 gives 0.5, and
     * 0.1 or more gives 1.
     */
    private float fadeIn(float n) {
    	if (n < 0.1f) {
    		return n / 0.1f;
    	}
    	
    	return 1;
    }
    
    
    /**
     * Spread step: particles wait on the circle for their first lifetime and then move along their
     * current direction without re-aiming, for example the outward one that teardown sets. Nothing
     * is recycled, so they keep going past the bounds.
     */
    private void updateSpreading(long now) {
    	long diff = clampDelta(now - last);
    	float time;
    	long elapsed;
    	
    	for (int i=0; i<mParticleCount; ++i) {  
            Particle particle = (Particle) particles.get(i);

            elapsed = now - particle.startTime;
            time = elapsed * particle.lifeRate;
            if (elapsed < 0) {
                particle.alpha = 0;
                continue;
            }
            
            particle.alpha = particle.baseAlpha;
            particle.size = fadeIn(time) * particle.baseSize;
            if (time < 1.0f) {
            	placeOnCircle(particle);
            	continue;
            } 
            
            move(diff, particle);
        }
    }
    
    /**
     * Places the particle at its angle on a circle of radius baseRadius plus radiusOffset around
     * the center; it ignores the current position, so it can run on every frame.
     */
    private void placeOnCircle(Particle particle) {
    	float distance = baseRadius + particle.radiusOffset;
        particle.x = (float) Math.cos(particle.angle) * distance + centerX;
        particle.y = distance * (float) Math.sin(particle.angle) + centerY;
    }
    
    /**
     * Turns the shared scale plus the particle's angleOffset into a direction: with both at 0 it
     * is (0, 1), and the offsets fan the particles around that heading.
     */
    private void aimByAngle(Particle particle) {
    	particle.dirX = -(float) Math.cos(scale + particle.angleOffset + 1.570796f);
        particle.dirY = (float) Math.sin(scale + particle.angleOffset + 1.570796f);
    }
    
    /**
     * Particles get a size from getParticleSize and an alpha of 0.2, 0.4, 0.6 or 0.8; positions,
     * directions and start times are left to resetParticles.
     */
    private void createParticles() {
    	for (int i=0; i<mParticleCount; i++) {
            Particle particle = new Particle(i);
            particle.baseSize = getParticleSize();
            particle.size = particle.baseSize;
            particle.baseAlpha = 0.2f * (random.nextInt(4) + 1);
            particle.alpha = particle.baseAlpha;
            // With this rate, time = elapsed * lifeRate reaches 1 once a whole lifetime has
            // passed.
            particle.lifeRate = 1.0f / getLifetime();
            particles.add(particle);
        }
    }
    
    /**
     * Re-seeds every particle on the circle around the current center with a random angle, radius
     * offset, heading offset and base speed, and staggers the starts: with 9 particles the first 3
     * (count / 3) start now and the rest start up to 699 ms later.
     */
    private void resetParticles() {
    	long now = System.currentTimeMillis();
    	
    	int max = mParticleCount / 3;
    	for (int j=0; j<mParticleCount; j++) {      
            Particle particle = (Particle) particles.get(j);
            particle.angle = 6.283185f * random.nextFloat();
            
            float offset = random.nextFloat() - 0.5f;
            offset *= radiusSpread;
            particle.radiusOffset = offset;
            
        	placeOnCircle(particle);
            
            // angleOffset lies within ±0.15π, about ±27°, of the shared heading.
            particle.angleOffset = 3.141593f * (0.3f * (random.nextFloat() - 0.5f));
            
            // updateSpreading uses this outward direction as it is, while the other steps replace
            // it through aimByAngle.
            aimAwayFromCenter(particle);
            //init particle's speed
            // The speed lies in [minSpeed, minSpeed + speedRange). It is kept as the base
            // speed so prepare can restore it.
            particle.baseSpeed = random.nextFloat() * speedRange + minSpeed;

            particle.speedX = particle.baseSpeed;
            particle.speedY = particle.baseSpeed;
            
            //control start time
            if (j < max) {
            	particle.startTime = now;
            } else {
            	particle.startTime = random.nextInt(700) + now;
            }
        }
    	
    	// last is reset so the first clamped step after a reset is measured from here.
    	last = System.currentTimeMillis();
    }
    
    
    /**
     * Allocates the vertex array and an alpha/size array of two floats per particle, fills both
     * from the new particles, and wraps them in FloatBuffers rewound to 0 so that GL reads from
     * the first element.
     */
    private void createBuffers() {
    	vertices = batchGeometry.createVertices(mParticleCount, 2, 1);
    	
        particleAttribs = new float[mParticleCount*2];
        
        GeometryUpdater.updatePositions(batchGeometry, mParticleCount, particles);
        fillParticleAttribs(mParticleCount, particles);
        
        vertexBuffer = GlUtil.createFloatBuffer(vertices);
        particleAttribBuffer = GlUtil.createFloatBuffer(particleAttribs);
        vertexBuffer.put(vertices).position(0);
        particleAttribBuffer.put(particleAttribs).position(0);
    }
    
    private void updateParticles() {
    	long now = System.currentTimeMillis();
    	
    	// Ordinal 0 recycles, 1 speeds up and 2 spreads; any other value only logs and leaves the
    	// particles unchanged.
    	switch (state.ordinal()) {
            case 0:
            	updateRecycling(now);
               	break;
            case 1:
            	updateSpeedingUp(now);
               	break;
            case 2:
            	updateSpreading(now);
               	break;
            default:
                Log.d("quilt CenterRisingParticleSet", "updateParticles() mAnimMode is not set");
                break;
        }
    	// Storing now after the step makes the next update's delta the time since this one.
    	last = now;
    }
    
    @Override
    public void setAlpha(float alpha) {
    	this.alpha = alpha;
    }
    
    @Override
    public void setRadius(float radius) {
    	// resetParticles, run from setCenter, uses the value current at that call; pinned
    	// particles pick up later values on their next placeOnCircle.
    	baseRadius = GlUtil.scale(radius); 
    }
    
    @Override
    public void setCenter(float x, float y) {
    	// Converts the point to coordinates with the origin in the middle: a scaled x of half the
    	// width gives centerX 0, and input y grows downward while the internal y grows upward.
    	centerX = GlUtil.scale(x) - width * 0.5f;
        centerY = height * 0.5f - GlUtil.scale(y);
        // Resetting here moves every particle to the new center; before initParticleSet
        // mParticleCount is 0, so nothing is touched.
        resetParticles();
    }
    
    
    ////////////////////////////// OpenGL part //////////////////////////////////

    @Override
    public void bindShaderLocations() {
        final ShaderProgram shaderProgram = getProgram();
        aUserAttrib = GLES20.glGetAttribLocation(shaderProgram.getProgramHandle(), "aUserAttrib");  

        mAlphaHandle = shaderProgram.getUniformLocation("uAlpha");
        // glUniform1f writes to the program currently in use; uAlpha starts at 1 until updateFrame
        // writes the alpha field.
        GLES20.glUniform1f(mAlphaHandle, 1.0f);  
    }

    
    @Override
    protected void initParticleSet() {
    	// Bounds radius is half the screen diagonal, which reaches every corner, plus half the
    	// scaled quad size; a 600 by 800 screen gives 500 plus half the quad.
    	float deltaRadius = (float) Math.hypot(width, height)*0.5f + GlUtil.scale(getQuadSize())*0.5f;
    	radiusSquared = deltaRadius * deltaRadius;
    	
    	// Every loop in this class runs up to this count.
    	mParticleCount = getParticleCount();
    	
        createParticles();        

        createBuffers();      
      
        last = System.currentTimeMillis();
    }


    /**
     * Feeds the two client-side arrays as attributes of 8 bytes per vertex, binds the texture to
     * unit 0 and draws one point per particle; the attributes and texture are unbound afterwards
     * so the next draw does not inherit them.
     */
    @Override
    protected void drawParticles() {
        ShaderProgram shaderProgram = getProgram();
        
        // positions
        GLES20.glVertexAttribPointer(shaderProgram.getPositionHandle(), 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(shaderProgram.getPositionHandle());
        
        // alpha and size of each particle
        GLES20.glVertexAttribPointer(aUserAttrib, 2, GLES20.GL_FLOAT, false, 8, particleAttribBuffer);
        GLES20.glEnableVertexAttribArray(aUserAttrib);
        
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTexture().getTextureId());
        
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, mParticleCount);
                
        GLES20.glDisableVertexAttribArray(shaderProgram.getPositionHandle());
        GLES20.glDisableVertexAttribArray(aUserAttrib);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);  
    }

    /**
     * Alpha is uploaded first, then the particles move, then the new positions and alpha/size
     * values are copied into the buffers that drawParticles reads.
     */
    @Override
    protected void updateFrame() {
        //renew uniform for fade
        GLES20.glUniform1f(mAlphaHandle, alpha);

        updateParticles();

        GeometryUpdater.updatePositions(batchGeometry, mParticleCount, particles);
       
        vertexBuffer.put(vertices);
        // put advances the buffer position and glVertexAttribPointer reads from the current
        // position, so each buffer is rewound after it is refilled.
        vertexBuffer.position(0);
        
        fillParticleAttribs(mParticleCount, particles);
        particleAttribBuffer.put(particleAttribs);
        particleAttribBuffer.position(0);
    }

    /**
     * Undoes both the speed-up growth and the teardown speeds by restoring each particle's base
     * speed; directions are left unchanged.
     */
    @Override
    void prepare() {
    	int size = mParticleCount;
    	Particle particle;
        for (int i = 0; i < size; i++) {
        	particle = (Particle) particles.get(i);
        	particle.speedX = particle.baseSpeed;
            particle.speedY = particle.baseSpeed;
        }
    }

    /**
     * Turns each particle away from the center with a speed in [teardownMinSpeed, teardownMinSpeed
     * + teardownSpeedRange); x and y speeds are drawn separately, so the path can lean off the
     * exact outward line.
     */
    @Override
    void teardown() {	
        int size = mParticleCount;
        Particle particle;
        for (int i = 0; i < size; i++) {
        	particle = (Particle) particles.get(i);

        	aimAwayFromCenter(particle);

            particle.speedX = random.nextFloat() * teardownSpeedRange + teardownMinSpeed;
            particle.speedY = random.nextFloat() * teardownSpeedRange + teardownMinSpeed;
        }
    }
}
