/*
 * Draws one textured quad with an alpha uniform and a position, scale and depth set through its
 * own transform. update turns the offset into centered, y-up coordinates, builds the transform and
 * applies it. draw then sets blending from the inherited blend mode, binds the texture, draws the
 * four-vertex strip and resets blending.
 */
package com.obvalix.soda.particle;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.gl.GlUtil;
import com.obvalix.common.gl.QuadSet;
import com.obvalix.common.gl.RenderState;
import com.obvalix.common.gl.RenderTypes;
import com.obvalix.common.gl.camera.CameraUtil;

public class TintedQuadSet extends QuadSet {
  
	private float alpha = 1.0f;          // alpha of the quad

    // uniform 
    private int mAlphaHandle = -1;

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float scaleZ = 1.0f;
    
    /**
     * Offset in the input coordinate system, where y grows downward; update converts it.
     */
    private float x = 0.0f;
    private float y = 0.0f;
    
    public TintedQuadSet(Context context, boolean textureAlpha, boolean disableVertexColor, RenderTypes.Blend type) {
        super(context, textureAlpha, disableVertexColor, type);
    }

    @Override
    public void draw() {
        
        // Ordinals 0 and 1 use the default blending, and 2 uses ONE and ONE_MINUS_SRC_ALPHA for
        // both color and alpha, the usual premultiplied-alpha factors; other values keep whatever
        // blending is already set.
        switch (blendMode.ordinal()) {
	      	case 0:
	        case 1:
	            RenderState.resetBlending();
	            break;
	
	        case 2:
	            RenderState.setBlending(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, true);
	            break;
	            
	        default:
	        	break;
        }
  	
  	
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        
        // Pass in the position information
        GLES20.glVertexAttribPointer(program.getPositionHandle(), 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);        
        GLES20.glEnableVertexAttribArray(program.getPositionHandle());

        // Pass in the texture coordinate information
        if (hasTexCoords) {        
        	GLES20.glVertexAttribPointer(program.getTexCoordHandle(), 2, GLES20.GL_FLOAT, false, 
        			8, texCoordBuffer);

        	GLES20.glEnableVertexAttribArray(program.getTexCoordHandle());
        }
        
        // Four vertices as a triangle strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        
        // Disable vertex array
        GLES20.glDisableVertexAttribArray(program.getPositionHandle());
        // reset blending
        RenderState.resetBlending();
    }
    
    public void setScale(float x, float y, float z){
    	scaleX = x;
        scaleY = y;
        scaleZ = z;
    }
    

    /**
     * Like setScale, this only stores values, which take effect on the next update.
     */
    public void setOffset(float x, float y) {
    	this.x = x;
        this.y = y;
    }
    
    ////////////////////////////// OpenGL part //////////////////////////////////

    
    @Override
    protected void initShader() {
        // The program must be in use before glUniform1f, which writes to the current program.
        program.use();

        mAlphaHandle = program.getUniformLocation("uAlpha");
        GLES20.glUniform1f(mAlphaHandle, 1.0f);  
    }
    
    
    @Override
    public void update() {
        //renew uniform for fade
        GLES20.glUniform1f(mAlphaHandle, alpha);
        
        transform.loadIdentity();
        // Moves the origin to the middle and flips y before scaling: x at half the width and y at
        // half the height both become scale(0).
        float fNewX = GlUtil.scale(x - width * 0.5f);
    	float fNewY = GlUtil.scale(height * 0.5f - y);
        // With a frustum projection the quad stays at z 0; otherwise CameraUtil.toZ turns depth
        // into z.
        if (camera.getProjection() == RenderTypes.Projection.FRUSTUM)
        	transform.translate(fNewX, fNewY, 0);
        else
        	transform.translate(fNewX, fNewY, CameraUtil.toZ(depth));
        
        // Scaling is applied after the translation on the same transform, and then applyTransform
        // is called with the result.
        transform.scale(scaleX, scaleY, scaleZ);       
       
        applyTransform();
    }

}
