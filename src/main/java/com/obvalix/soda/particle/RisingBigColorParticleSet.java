/*
 * Draws each particle as a textured quad from static buffers and moves it with a per-particle
 * translation instead of rewriting vertices. initParticleSet sizes the circle used for both
 * spawning and bounds, creates the particles at the origin, builds the quad, texture-coordinate,
 * alpha and index arrays, and uploads them to four VBOs. setCenter then scatters the particles on
 * the spawn half circle. Each updateFrame sets uAlpha and advances the particles by the inherited
 * state, and drawParticles issues one six-index draw per particle after loading its translation.
 * teardown points every particle away from the center at a higher speed.
 */
package com.obvalix.soda.particle;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.obvalix.common.gl.BaseParticle;
import com.obvalix.common.gl.BatchGeometry;
import com.obvalix.common.gl.GeometryUpdater;
import com.obvalix.common.gl.GlUtil;
import com.obvalix.common.gl.RenderState;
import com.obvalix.common.gl.ShaderProgram;
import com.obvalix.common.gl.Texture;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class RisingBigColorParticleSet extends ParticleSet {
    private float alpha = 1.0f;          // alpha of all the particles
    private float radius = 0.0f;
    /**
     * Square of radius, compared against x² + y² in isInBounds.
     */
    private float radiusSquared = 0.0f;
    /**
     * Six shorts per particle, the two triangles of its quad, uploaded to buffers[3].
     */
    private short indices[]=null;
    private ShortBuffer mIndicesBuffer = null;
    private int mParticleCount = 0;
    //keep track of last update time 
    private long last = 0;
    private float dragRadius = 0f;
    
    
    // attribute, uniform 
    private int aTexCoord = 0;
    /**
     * Created on the first draw because it needs the program, and reused after that.
     */
    private RenderState transform = null;
    private int mAlphaHandle = -1;
    
    /**
     * One alpha per quad corner, four per particle, read as the one-float aUserAttrib.
     */
    private float[] alphaValues = null;
    private FloatBuffer vertexBuffer = null;
    private int aUserAttrib = 0;
    
    /**
     * VBO names: 0 holds positions, 1 texture coordinates, 2 alphas and 3 indices.
     */
    private int[] buffers = null;
    
    private float minSpeed = 0f;
    private float teardownMinSpeed = 0f; // speed
    private float teardownSpeedRange = 0f;
    private float speedRange = 0f;
    private float[] texCoords = null;
    private FloatBuffer texCoordBuffer = null;
    private float[] vertices = null;
    private FloatBuffer alphaBuffer = null;
    private BatchGeometry batchGeometry = new BatchGeometry();
    private float centerX = 0f;
    private float centerY = 0f;
    
    
    public RisingBigColorParticleSet(Context context, int maxCount, Texture tex) {
        super(context, maxCount, tex);
        
        speedRange = GlUtil.scaleForDevice(context, 0.055f);
        minSpeed = GlUtil.scaleForDevice(context, 0.02f);
        
        teardownMinSpeed = GlUtil.scaleForDevice(context, 0.25f);
        teardownSpeedRange = GlUtil.scaleForDevice(context, 0.06f);
   }
    
    // limits the time step to 16 ms
    private long clampDelta(long n) {
    	// A 40 ms gap counts as 16 ms, so a stall does not throw particles far.
    	if (n>16) n = 16;
    	return n;
    }
    
    /**
     * Copies each particle's alpha to its four corners; with three particles the array holds 12
     * values, and particle 2 fills offsets 8 to 11.
     */
    private void fillAlphaValues(int count, ArrayList<BaseParticle> list) {
    	Particle particle = null;
    	int verticesCount = 4;
        for (int j = 0; j < count; j++) {
            int offset = j * 1 * verticesCount;
            particle = (Particle) list.get(j);
            alphaValues[offset+0] = particle.alpha;
            alphaValues[offset+1] = particle.alpha;
            alphaValues[offset+2] = particle.alpha;
            alphaValues[offset+3] = particle.alpha;
        }
    }
    
    private void move(long delta, Particle particle) {
        particle.x += particle.dirX * particle.speedX * delta;
        particle.y += particle.dirY * particle.speedY * delta;
    }
    
    private boolean isInBounds(Particle particle) {
    	// The bounds are a circle around the origin, the same circle that placeOnEdge spawns on.
    	return ((particle.x * particle.x) + (particle.y * particle.y) < radiusSquared);
    }
    
    /**
     * Particles inside the bounds keep turning with aimByAngle and moving; one that has left stays
     * where it is, since nothing recycles it here.
     */
    private void updateLeaving(long now) {
    	long diff = clampDelta(now - last);
    	for (int i=0; i<mParticleCount; ++i) {     
            Particle particle = (Particle) particles.get(i);  
            if (!isInBounds(particle)) {
            	continue;
            }
            aimByAngle(particle);
            move(diff, particle);
        }
    }
    
    /**
     * The position lies on the spawn circle around the origin, not around the center. The
     * angle spans a half circle: with scale 0 it lies in [-π, 0), the lower half, opposite the
     * direction aimByAngle points.
     */
    private void placeOnEdge(Particle particle) {
    	// random.nextFloat() - 0.5 spreads placeAngle over π: with scale 0, a draw of 0.5 gives
    	// -π/2, the bottom of the circle.
    	float placeAngle = -scale - 1.570796f + 3.141593f * (random.nextFloat() - 0.5f);
    	particle.x = (float)Math.cos(placeAngle) * radius;
        particle.y = (float)Math.sin(placeAngle) * radius;
    }
    
    /**
     * Idle step: every particle is re-aimed and moved first and only then tested, so one that
     * leaves the bounds is put back on the edge in the same update with a new heading offset; its
     * speed is kept.
     */
    private void updateRecycling(long now) {
    	long elapsed = clampDelta(now - last);
    	
    	for (int i=0; i<mParticleCount; ++i) {        
            Particle particle = (Particle) particles.get(i);    
            aimByAngle(particle);
            move(elapsed, particle);
            if (!isInBounds(particle)) {
            	// left the bounds, start again from the edge
            	particle.angleOffset = 3.141593f * (0.3f * (random.nextFloat() - 0.5f));
                placeOnEdge(particle);
            }
        }
    }
    
    /**
     * Unit vector from the center to the particle: an offset of (3, 4) gives length 5 and
     * direction (0.6, 0.8); a particle on the center gets (0, 0) and stays put.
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
     * Moves each particle along its current direction without re-aiming or bounds checks, for
     * example outward after teardown, so particles keep going past the bounds.
     */
    private void updateDrifting(long now) {
    	long elapsed = clampDelta(now - last);
    	for (int i=0; i<mParticleCount; ++i) {        
            move(elapsed, (Particle) particles.get(i));
        }
    }
    
    /**
     * Heading from the shared scale plus the particle's angleOffset: with both at 0 the direction
     * is (0, 1), and the offsets fan the particles out around it.
     */
    private void aimByAngle(Particle particle) {
    	particle.dirX = -(float)Math.cos(scale + particle.angleOffset + 1.570796f);
        particle.dirY = (float) Math.sin(scale + particle.angleOffset + 1.570796f);
    }
    
    /**
     * Builds four corners and texture coordinates per particle, six indices and four alphas per
     * particle, then wraps each array in a buffer for createVertexBuffers to upload; the positions
     * are filled while every particle is still at the origin.
     */
    private void createBuffers() {
    	vertices = batchGeometry.createVertices(mParticleCount, 2, 4);
        texCoords = batchGeometry.createTexCoords(mParticleCount, 2, 4);
        indices = batchGeometry.createIndices(mParticleCount, 6);
        
        alphaValues = new float[mParticleCount*1*4];
        GeometryUpdater.updatePositions(batchGeometry, mParticleCount, particles);
        GeometryUpdater.setupTexCoords(batchGeometry, mParticleCount);
        fillAlphaValues(mParticleCount, particles);
        
        vertexBuffer = GlUtil.createFloatBuffer(vertices);
        texCoordBuffer = GlUtil.createFloatBuffer(texCoords);
        mIndicesBuffer = GlUtil.createShortBuffer(indices);
        alphaBuffer = GlUtil.createFloatBuffer(alphaValues);
    }
   
    
    private void updateParticles() {
    	long now = System.currentTimeMillis();
    	
    	// Ordinal 0 recycles, 1 lets particles leave and 2 drifts; any other value only logs.
    	switch (state.ordinal()) {
            case 0:
            	updateRecycling(now);
               	break;
            case 1:
            	updateLeaving(now);
               	break;
            case 2:
            	updateDrifting(now);
               	break;
            default:
                Log.d("quilt RisingBigColorParticleSet", "updateParticles() mAnimMode is not set");
                break;
        }
    	last = now;
    }
    
    @Override
    public void setAlpha(float alpha) {
    	this.alpha = alpha;
    }
    
    @Override
    public void setRadius(float distance) {
    	dragRadius = GlUtil.scale(distance);
    }
    
    @Override
    public void setCenter(float x, float y) {
    	// Converts to coordinates with the origin in the middle and y growing upward, then puts
    	// all particles back on the spawn edge; before initParticleSet there are none to place.
    	centerX = GlUtil.scale(x) - width * 0.5f;
        centerY = height * 0.5f - GlUtil.scale(y);
        
        resetParticles();
    }
    
    
    
    ////////////////////////////// OpenGL part //////////////////////////////////
    
    @Override
    public void bindShaderLocations() {
        final ShaderProgram program = getProgram();
        aTexCoord = GLES20.glGetAttribLocation(program.getProgramHandle(), "aTexCoord");
        aUserAttrib = GLES20.glGetAttribLocation(program.getProgramHandle(), "aUserAttrib");
        
        mAlphaHandle = program.getUniformLocation("uAlpha");
        // glUniform1f acts on the program in use; uAlpha starts at 1.
        GLES20.glUniform1f(mAlphaHandle, 1.0f);  
    }
    
    
    @Override
    protected void initParticleSet() {
    	// radius is both the spawn radius for placeOnEdge and the bounds radius: half the screen
    	// diagonal plus half a quad.
    	radius = (float) Math.hypot(width, height)*0.5f + GlUtil.scale(getQuadSize())*0.5f;
    	radiusSquared = radius * radius;

    	mParticleCount = getParticleCount();
        createParticles();  
        
        createBuffers();   
        // This call must follow createBuffers, whose buffers it uploads; the VBOs are filled only
        // here, so later movement reaches the GPU through the translation in drawParticles.
        createVertexBuffers();
        last = System.currentTimeMillis();
    }
    
    @Override
    protected void drawParticles() {
    	ShaderProgram program = getProgram();
    	if (null == transform) {
    		transform = new RenderState(program);
    	}
       
        int offset;
        
        // bind buffer, prepare vertex location, tex coords, particle datas and indices.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTexture().getTextureId());

        // Each attribute reads from its VBO at offset 0, with 8 bytes per position and texture
        // coordinate and 4 bytes per alpha.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glEnableVertexAttribArray(program.getPositionHandle());      
        GLES20.glVertexAttribPointer(program.getPositionHandle(), 2, GLES20.GL_FLOAT, false, 8, 0);
        
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
        GLES20.glEnableVertexAttribArray(aTexCoord);      
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 8, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[2]);
        GLES20.glEnableVertexAttribArray(aUserAttrib);
        GLES20.glVertexAttribPointer(aUserAttrib, 1, GLES20.GL_FLOAT,
                false, 4, 0);        
        
        // Because the element buffer stays bound, glDrawElements takes its last argument as a byte
        // offset into it.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[3]);
        
        // one quad per particle, moved to the particle position
        for (int i = 0; i < mParticleCount; ++i) {
        	Particle particle = (Particle) particles.get(i);
        	transform.loadIdentity();
            transform.translate(particle.x, particle.y, 0);
            transform.apply();
            // Each particle uses six shorts of 2 bytes: particle 3 starts at byte 36, which is
            // index 18.
            offset = i * 6 * 2;
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, offset);
        }
       
        // Release the VBOs.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        
        GLES20.glDisableVertexAttribArray(program.getPositionHandle());
        GLES20.glDisableVertexAttribArray(aUserAttrib);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0); 
    }

    /**
     * Only the uniform and the particle positions change per frame; drawParticles translates each
     * static quad to its particle, so the buffers are left as they are.
     */
    @Override
    protected void updateFrame() {
        //renew uniform for fade
        GLES20.glUniform1f(mAlphaHandle, alpha);

        updateParticles();
    }

    
    @Override
    void prepare() {
    }
    
    /**
     * Points each particle away from the center with a speed in [teardownMinSpeed,
     * teardownMinSpeed + teardownSpeedRange); separate x and y draws let the path lean off the
     * exact outward line.
     */
    @Override
    void teardown() { 	
    	Particle particle = null;
        for (int i = 0; i < mParticleCount; i++) {
        	particle = (Particle) particles.get(i);
        	aimAwayFromCenter(particle);
            particle.speedX = random.nextFloat() * teardownSpeedRange + teardownMinSpeed;
            particle.speedY = random.nextFloat() * teardownSpeedRange + teardownMinSpeed;
        }
    }
    

    /**
     * All particles start fully opaque at the origin; resetParticles, run from setCenter, gives
     * them their spawn positions, headings and speeds.
     */
    private void createParticles() {
    	int i;
    	Particle particle;
    	for (i=0; i<mParticleCount; i++) {
            particle = new Particle(i);
            particle.size = particle.baseSize = getParticleSize();
            particle.baseAlpha = 1.0f;
            particle.alpha = 1.0f;
            particle.x = 0;
            particle.y = 0;

            particles.add(particle);
        }
    }
    
    private void createVertexBuffers()
    {
        buffers = new int[4];
        
        // Create new VBOs.
        GLES20.glGenBuffers(4, buffers, 0);

        // vertices
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        // Sizes are in bytes, 4 per float here and 2 per short for the indices; GL_STATIC_DRAW
        // matches the single upload.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // texture coordinates
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4, texCoordBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // alpha values
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[2]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, alphaBuffer.capacity() * 4, alphaBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        
        // indices
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[3]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                 mIndicesBuffer.capacity() * 2,
                 mIndicesBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
    
    /**
     * Puts every particle on the spawn half circle with a new heading offset and speed, and resets
     * last so the next step is timed from here.
     */
    private void resetParticles() {
    	Particle particle = null;
   		for (int i=0; i<mParticleCount; i++) {
           particle = (Particle) particles.get(i);
  	     
	    	placeOnEdge(particle);
	    	// The angle offset lies within ±0.15π around the shared direction. The speed lies in
	    	// [minSpeed, minSpeed + speedRange).
	    	particle.angleOffset = 3.141593f * (0.3f * (random.nextFloat() - 0.5f));
            particle.speedY = particle.speedX = minSpeed + random.nextFloat() * speedRange;
   		}
   		last = System.currentTimeMillis();
    }
}
