/*
 * Blurs a texture in two separable passes. The horizontal pass renders into a work buffer, and the
 * vertical pass reads that buffer and renders into a result buffer. Both buffers are rebuilt
 * lazily in process whenever the size changed or release ran. The sample count picks a 3, 5 or 7
 * tap shader and its normalized Gaussian weights. reload must run first so the three blur programs
 * exist.
 */
package valrarix._engine30;

import android.opengl.GLES20;

//============================================================================================================
// RenderPostBlur
//============================================================================================================
public class RenderPostBlur {
	// Filter State
	private String shaderName;
	private int taps;
	private final Vector4 weights = new Vector4();
	private float filterExtentH;
	private float filterExtentV;

	// Render State
	private FrameBuffer fbWork;
	private FrameBuffer fbResult;
	private int fbWidth = 0;
	private int fbHeight = 0;
	/**
	 * Starts true, so the first process call allocates both framebuffers.
	 */
	private boolean fbDirty = true;

	public RenderPostBlur(int width, int height) {
		setResultSize(width, height);
		// Initialize default blur size and filter weights
		setBlurSize(2.0f);
		setSampleCount(5);
	}


	public void setBlurSize(float radius) {
		setBlurSize(radius, radius);
	}
	
	public void setBlurSize(float extentX, float extentY) {
		filterExtentH = extentX;
		filterExtentV = extentY;
	}
	
	public void setSampleCount(int samples) {
		// Counts are clamped to 3, 5 or 7 taps, each with its own sigma. For example, a request of
		// 4 or 6 gives 5 taps, and 1 gives 3.
		if(samples <= 3) {
			taps = 3;
			gaussianWeights(weights, taps, 1.34);
		}
		else if(samples >= 7) {
			taps = 7;
			gaussianWeights(weights, taps, 1.78);
		}
		else {
			taps = 5;
			gaussianWeights(weights, taps, 1.54);
		}
		// The name selects one of the programs created in reload, e.g. "post_blur_5".
		shaderName = String.format("post_blur_%d", taps); 
	}

	public void setResultSize(int width, int height) {
		// Only a real change marks the buffers for rebuild, so calling this every frame with the
		// same size costs nothing.
		if(width != fbWidth || height != fbHeight) {
			fbWidth = width;
			fbHeight = height;
			fbDirty = true;
		}
	}

	
	// Query Functions
	public int getResultWidth() {
		return fbWidth;
	}

	public int getResultHeight() {
		return fbHeight;
	}

	public void bindResult() {
		fbResult.bindColorTexture();
	}
	
	
	// Processing functions
	public void process(RenderManager rm, TextureManager.TextureInfo source) {
		// If requested, recreate all buffers
		if(fbDirty) {
			fbWork = replaceRenderTarget(fbWork, fbWidth, fbHeight);
			fbResult = replaceRenderTarget(fbResult, fbWidth, fbHeight);
			fbDirty = false;
		}
		
		// Get correct shader program
		ShaderProgram progBlur = rm.shaderManager.getProgram(shaderName);
		rm.bind(progBlur);
		GL20.gl.glDisable(GLES20.GL_BLEND);
		
		// Render H component to work buffer
		rm.bindFrameBuffer(fbWork, 0, true);							// Bind workbuffer for processing
		progBlur.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, weights);	// Set sample weights
		// The extent is scaled by one texel. For example, a width of 512 and an extent of 2.0 give
		// 2/512 = 0.00390625, so taps are spaced two texels apart.
		float sampleSize = (1.0f / fbWidth) * filterExtentH;			// One pixel's size, in texture space
		progBlur.setUniform(ShaderProgram.ARG_UNIFORM_VEC2_SIZE, sampleSize, 0.0f);
		progBlur.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);		// Bind source textures
		GL20.gl.glBindTexture(source.glType, source.glID);
		Mesh plane = rm.meshManager.getMeshByName("plane_rendertarget");	// Render
		plane.render(progBlur);
		
		// Render V component to result buffer
		rm.bindFrameBuffer(fbResult, 0, true);							// Bind result buffer for processing
		sampleSize = (1.0f / fbHeight) * filterExtentV;					// Update filter step size
		progBlur.setUniform(ShaderProgram.ARG_UNIFORM_VEC2_SIZE, 0.0f, sampleSize);
		// The horizontal result becomes the input here, which is why the work buffer must match
		// the result size.
		fbWork.bindColorTexture();										// Bind source
		plane.render(progBlur);
	}	
	
	public void reload(RenderManager rm) {
		rm.shaderManager.createProgram("post_blur_3", "post_blur_3_vs", "post_blur_3_ps");
		rm.shaderManager.createProgram("post_blur_5", "post_blur_5_vs", "post_blur_5_ps");
		rm.shaderManager.createProgram("post_blur_7", "post_blur_7_vs", "post_blur_7_ps");
		// Dropping the buffers sets fbDirty, so the next process call allocates them again in the
		// current context.
		release();
	}
	
	public void release() {
		fbWork = replaceRenderTarget(fbWork, 0, 0);
		fbResult = replaceRenderTarget(fbResult, 0, 0);
		fbDirty = true;
	}
	
	// Utility functions
	private static void gaussianWeights(Vector4 dest, int taps, double sigma) {
		// Side taps are counted twice in the sum because the kernel is symmetric. Unused taps are
		// zero, so the four weights always sum to one across the kernel. For example, with 3 taps
		// and sigma 1.34, w1/w0 = exp(-1/3.5912) ≈ 0.757, the sum ≈ 2.514, x ≈ 0.398 and y ≈
		// 0.301.
		double w0 = gaussianWeight(0, sigma);
		double w1 = gaussianWeight(1, sigma);
		double w2 = (taps > 3) ? gaussianWeight(2, sigma) : 0;
		double w3 = (taps > 5) ? gaussianWeight(3, sigma) : 0;
		double wSum = w3 + w2 + w1
				+ w0
				+ w1 + w2 + w3;
		dest.x = (float)(w0 / wSum);
		dest.y = (float)(w1 / wSum);
		dest.z = (float)(w2 / wSum);
		dest.a = (float)(w3 / wSum);
	}

	private static double gaussianWeight(double offset, double sigma) {
		double sigmaSquare = sigma * sigma;
		double exponent = -(offset * offset / (2.0 * sigmaSquare));
		double denominator = Math.sqrt(2.0 * Math.PI * sigmaSquare);
		// The 1/denominator factor cancels out in the normalization performed by gaussianWeights.
		return (1.0 / denominator) * Math.pow(Math.E, exponent);
	}

	/**
	 * Always destroys the old buffer. A zero or negative size returns null, which is how release
	 * frees the buffers without reallocating them.
	 */
	private static FrameBuffer replaceRenderTarget(FrameBuffer fb, int width, int height) {
		if (fb != null)
			fb.destroy();
		if (width > 0 && height > 0)
			return new FrameBuffer(width, height, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);
		return null;
	}
}
