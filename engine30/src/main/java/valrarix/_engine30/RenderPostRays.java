/*
 * Renders radial light rays from a source texture, centred on a UV origin that can be projected
 * from a world position. process runs two stages through an intermediate buffer into a result
 * buffer, and each stage draws the plane twice, adding the second draw on top. composite then adds
 * that result onto whatever target is bound, scaled by alpha. A set dirty flag makes process
 * recreate the framebuffers and reload the programs. The size must be positive before the first
 * process call.
 */
package valrarix._engine30;

import android.opengl.GLES20;

//============================================================================================================
// RenderPostRays
//============================================================================================================
public class RenderPostRays {
	// Resources
	private Mesh plane;
	private ShaderProgram raysProg;
	private ShaderProgram compProgSimple;
	private ShaderProgram compProgTint;

	// State
	private FrameBuffer sourceFBBlurred;
	private FrameBuffer resultFB;
	private int fbWidth = 0;
	private int fbHeight = 0;
	private float raysOriginU = 0.5f;
	private float raysOriginV = 0.5f;
	/**
	 * Starts true, so the first process call builds the targets and loads assets; with the default
	 * constructor the size stays 0 x 0 and that build throws until setSize is called.
	 */
	private boolean dirty = true;
	private final Vector4 scratchVector4 = new Vector4();

	//========================================================================================================
	// Processing functions
	//========================================================================================================

	public RenderPostRays(int width, int height) {
		setSize(width, height);
	}

	public RenderPostRays() {
		this(0, 0);
	}

	//------------------------------------------------------------------------------------------------------------
	// Initialize the resource needed by this effect
	public void loadAssets(RenderManager rm) {
		plane = rm.meshManager.getMeshByName("plane_rendertarget");

		// Create local resources
		raysProg = rm.shaderManager.createProgram("post_rays_radial_rgba", "post_rays_radial_vs", "post_rays_rgba_ps");
		compProgSimple = rm.shaderManager.createProgram("post_pass", "post_pass_vs", "simple_ps");
		compProgTint = rm.shaderManager.createProgram("post_tint", "post_pass_vs", "tint_ps");
	}

	//------------------------------------------------------------------------------------------------------------
	public void setSize(int width, int height) {
		if(width != fbWidth || height != fbHeight) {
			fbWidth = width;
			fbHeight = height;
			dirty = true;
		}
	}

	public void setRayOrigin(Camera camera, Vector3 position) {
		// Reproject to UV
		scratchVector4.set(position, 1.0f);
		Matrix4 matViewProj = camera.getMatProjCamera();
		matViewProj.vec4Multiply(scratchVector4, scratchVector4);
		scratchVector4.divide(scratchVector4.a);

		setRayOrigin(scratchVector4.x * 0.5f + 0.5f, scratchVector4.y * 0.5f + 0.5f);
	}
	
	public void setRayOrigin(float u, float v) {
		raysOriginU = u;
		raysOriginV = v;
	}
	
	public void setDirty() {
		dirty = true;
	}

	//------------------------------------------------------------------------------------------------------------
	// Render rays from the specified texture
	public void process(RenderManager rm, TextureManager.TextureInfo source) { 
		// If requested, recreate all buffers
		if(dirty) {
			createRenderTargets();
			// Assets are reloaded along with the targets, so a context change handled through
			// setDirty or destroyRenderTargets also recreates the programs.
			loadAssets(rm);
			dirty = false;
		}
		
		rm.bind(raysProg);

		// Bind target
		rm.bindFrameBuffer(sourceFBBlurred, GLES20.GL_COLOR_BUFFER_BIT, true);
		GL20.gl.glDisable(GLES20.GL_BLEND);
		
		// Pass 0, render source into the blurred buffer, blend off
		raysProg.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, raysOriginU, raysOriginV, 0.0f, 32.0f);
		GL20.gl.glBindTexture(source.glType, source.glID);
		plane.render(rm.program());
		
		// Second offset pass added on top
		GL20.gl.glEnable(GLES20.GL_BLEND);
		// Additive ONE, ONE blending sums the second draw onto the first.
		GL20.gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		raysProg.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, raysOriginU, raysOriginV, 8.0f, 32.0f);
		plane.render(rm.program());

		// Bind target
		rm.bindFrameBuffer(resultFB, GLES20.GL_COLOR_BUFFER_BIT, true);		
		GL20.gl.glDisable(GLES20.GL_BLEND);
		
		// Pass 1, render blurred buffer into the result buffer, blend off
		raysProg.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, raysOriginU, raysOriginV, 0.0f, 16.0f);
		sourceFBBlurred.bindColorTexture();
		plane.render(rm.program());

		// Second offset pass added on top
		GL20.gl.glEnable(GLES20.GL_BLEND);
		// No glBlendFunc call is needed here: the ONE, ONE function set in the first stage is
		// still in effect.
		raysProg.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, raysOriginU, raysOriginV, 8.0f, 16.0f);
		plane.render(rm.program());
	}
	
	public void composite(RenderManager rm, float alpha) {
		// Zero or negative alpha skips all GL work. At 1 or above the untinted pass-through
		// program is used, so the result is added at full strength.
		if(alpha <= 0) return;
		
		// Add the result onto the current target
		if(alpha < 1.0f) {
			rm.bind(compProgTint);
			compProgTint.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, alpha, alpha, alpha, alpha); 	
		} else {
			rm.bind(compProgSimple);
		}
		
		resultFB.bindColorTexture();
		// Depth testing is switched off so the full-screen plane is never rejected by depth
		// already in the target, and it stays off afterwards.
		GL20.gl.glDisable(GLES20.GL_DEPTH_TEST);
		GL20.gl.glEnable(GLES20.GL_BLEND);
		GL20.gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		rm.render(plane);
	}
	
	
	
	//============================================================================================================
	// Utility functions
	//============================================================================================================

	public void destroyRenderTargets() {
		if (sourceFBBlurred != null) {
			sourceFBBlurred.destroy();
			sourceFBBlurred = null;
		}
		if (resultFB != null) {
			resultFB.destroy();
			resultFB = null;
		}
		// Flagging dirty makes the next process call recreate the buffers rather than draw into
		// null targets.
		dirty = true;
	}

	private void createRenderTargets() {
		// Make sure we've killed any old ones
		this.destroyRenderTargets();
		
		if (fbWidth <= 0 || fbHeight <= 0)
			throw new RuntimeException(String.format("RenderPostRays: Invalid size (%d x %d)", fbWidth,  fbHeight));
		sourceFBBlurred = new FrameBuffer(fbWidth, fbHeight, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);
		resultFB = new FrameBuffer(fbWidth, fbHeight, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);

	}
}
