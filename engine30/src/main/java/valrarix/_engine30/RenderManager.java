/*
 * Keeps per-context rendering state: the bound shader program, the active camera, the model matrix
 * and matrices derived from it, and the render target with its viewport. Model edits and camera
 * changes only set dirty flags. The model-view-projection, model-view and inverse matrices are
 * rebuilt lazily when a getter or bindTransforms needs them. The render methods push these
 * matrices into the bound program through bindTransforms, then draw the mesh. A camera must be set
 * and a program bound before rendering.
 */
package valrarix._engine30;

import android.opengl.GLES20;

//============================================================================================================
// RenderManager
//============================================================================================================
public final class RenderManager {
	// Public Members
	public final MeshManager meshManager = new MeshManager();
	public final TextureManager texManager = new TextureManager();
	public final ShaderManager shaderManager = new ShaderManager();
	
	// Constructor
	private final BaseRenderer owner;
	public RenderManager(BaseRenderer owner) {
		this.owner = owner;
	}
	
	// Shader Program Binding
	private ShaderProgram program = null;
	/**
	 * Returns at once when the same program is already bound, so repeated binds cost no GL call.
	 * Otherwise it unbinds the previous program and makes the new one current; passing null
	 * selects program 0.
	 */
	public void bind(ShaderProgram prog) {
		if(prog == program)
			return;
		if(program != null)
			program.unbind();
		program = prog;
		GL20.gl.glUseProgram(program == null ? 0 : program.getID());
	}
	public ShaderProgram program() { 
		return program; 
	}

	// Rendermesh Rendering
	public void render(Mesh mesh) {
		// Uniforms are uploaded before the draw so the mesh sees the current model and camera
		// matrices.
		bindTransforms();
		mesh.render(program);
	}
	
	public void renderFrame(Mesh mesh, int frameNum) {
		bindTransforms();
		mesh.renderFrame(program, frameNum);
	}
	
	public void renderFrameBlend(Mesh mesh, int frameNum, int frameBlend, float blendAmount) {
		bindTransforms();
		mesh.renderFrameBlend(program, frameNum, frameBlend, blendAmount);
	}
	
	String deviceName;
	private boolean perfClearColorOnFBOBind;

	/**
	 * The null target selects the default framebuffer, sized from the owner's surface; with no
	 * owner the viewport is left unchanged.
	 */
	public void bindFrameBuffer(FrameBuffer target, int clearMask, boolean canClearColor) {
		// Bind frame buffer and set viewport to buffer/display size
		if(target == null) { // Bind direct render
			GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			if(owner != null)
				GL20.gl.glViewport(0, 0, owner.surfaceWidth(), owner.surfaceHeight());
		}
		else { // Bind workbuffer
			target.bind();
			GL20.gl.glViewport(0, 0, target.getWidth(), target.getHeight());
		}
		
		// The renderer string is read once, on the first bind with a current context, and cached.
		// Later binds reuse the flag.
		if(deviceName == null) {	
			deviceName = GL20.gl.glGetString(GLES20.GL_RENDERER);
			perfClearColorOnFBOBind = deviceName.contains("Adreno");
		}
		
		// Frame Buffer Clear
		if(perfClearColorOnFBOBind && canClearColor)	// Adreno renderers also clear color on bind
			clearMask |= GLES20.GL_COLOR_BUFFER_BIT;
		if (clearMask != 0) {
			// glClear honours the depth write mask, so the mask is turned on first; otherwise a
			// depth clear after drawing with depth writes off would leave the old depth values.
			if ((clearMask & GLES20.GL_DEPTH_BUFFER_BIT) != 0)
				GL20.gl.glDepthMask(true);
			GL20.gl.glClear(clearMask);
		}
	}

	// Driver Interface
	public void onContextChanged() {
		// Managers drop their GL objects before enumerate is called on the GL wrapper, because
		// handles from the lost context are no longer valid.
		meshManager.unload();
		texManager.unload();
		shaderManager.unload();
		GL20.gl.enumerate();
	}

	//========================================================================================================
	// Matrix Management
	//========================================================================================================
	// Camera
	private Camera camera = null;
	public Matrix4 getModelViewProj() {
		// Rebuilds projection-view times model only when the camera or model changed. Once
		// rebuilt, the model-view and its inverse are flagged stale as well.
		if (camera.rmNeedsUpdate || tMatModelDirty) {
			Matrix4 tMatProjView = camera.getMatProjCamera();
			Matrix4.matrixMultiply(tMatModelViewProj, tMatProjView, tMatModel);
			tMatModelViewDirty = tMatModelViewInverseDirty = true;
			camera.rmNeedsUpdate = false;
			tMatModelDirty = false;
		}
		return tMatModelViewProj;
	}

	public Matrix4 getModelViewInverse() {
		if (tMatModelViewInverseDirty) {
			// Inverts the cached model-view as last built by bindTransforms.
			Matrix4.invert(tMatModelViewInverse, tMatModelView);
			tMatModelViewInverseDirty = false;
		}
		return tMatModelViewInverse;
	}
	
	public Matrix4 getModelInverse() {
		if (tMatModelInverseDirty) {
			Matrix4.invert(tMatModelInverse, tMatModel);
			tMatModelInverseDirty = false;
		}
		return tMatModelInverse;
	}
	
	
	
	// Modelview
	final private Matrix4 tMatModel = new Matrix4();
	final Matrix4 tMatModelView = new Matrix4();
	final Matrix4 tMatModelInverse = new Matrix4();
	final Matrix4 tMatModelViewInverse = new Matrix4();
	final Matrix4 tMatModelViewProj = new Matrix4(); // Cache is invalid when tMatModelDirty = true
	/**
	 * All four flags start true, so the first use of each cached matrix computes it.
	 */
	private boolean tMatModelDirty = true;
	private boolean tMatModelInverseDirty = true;
	private boolean tMatModelViewDirty = true;
	private boolean tMatModelViewInverseDirty = true;
	
	// Model management
	public void matModelGet(Matrix4 mat) {
		mat.set(tMatModel);
	}
	public void matModelSet(Matrix4 mat) { 
		// Every model edit flags all four caches stale, because each of them depends on the model
		// matrix.
		tMatModel.set(mat); 
		tMatModelDirty = true; 
		tMatModelInverseDirty = true;
		tMatModelViewDirty = true;
		tMatModelViewInverseDirty = true;
	}
	public void matModelTranslate(float x, float y, float z)		{ 
		tMatModel.translate(x, y, z);
		tMatModelDirty = true; 
		tMatModelInverseDirty = true;
		tMatModelViewDirty = true;
		tMatModelViewInverseDirty = true;
	}
	public void matModelScale(float x, float y, float z)			{ 
		tMatModel.scale(x, y, z); 
		tMatModelDirty = true; 
		tMatModelInverseDirty = true;
		tMatModelViewDirty = true;
		tMatModelViewInverseDirty = true;
	}
	public void matModelRotate(float a, float x, float y, float z)  { 
		tMatModel.rotate(a, x, y, z); 
		tMatModelDirty = true; 
		tMatModelInverseDirty = true;
		tMatModelViewDirty = true;
		tMatModelViewInverseDirty = true;
	}
	public void matModelCreateRotation(float a, float x, float y, float z)  { 
		tMatModel.createRotation(a, x, y, z); 
		tMatModelDirty = true; 
		tMatModelInverseDirty = true;
		tMatModelViewDirty = true;
		tMatModelViewInverseDirty = true;
	}
	public void matModelIdentity()									{ 
		// A model matrix that is already identity is left alone, so the caches stay valid and no
		// recompute is triggered.
		if(!tMatModel.isIdentity()) { 
			tMatModel.setIdentity(); 
			tMatModelDirty = true; 
			tMatModelInverseDirty = true;
			tMatModelViewDirty = true;
			tMatModelViewInverseDirty = true;
		}
	}
	
	public void transformVec4(Vector4 dest, Vector4 vIn) {
		// Uses the same lazy rebuild as getModelViewProj, so dest is always the input transformed
		// by the current model-view-projection.
		if (camera.rmNeedsUpdate || tMatModelDirty) {
			Matrix4 tMatProjView = camera.getMatProjCamera();
			Matrix4.matrixMultiply(tMatModelViewProj, tMatProjView, tMatModel);
			tMatModelViewDirty = tMatModelViewInverseDirty = true;
			camera.rmNeedsUpdate = false;
			tMatModelDirty = false;
		} 
		tMatModelViewProj.vec4Multiply(dest, vIn);
	}
	
	// Camera management
	public void setCamera(Camera c) { camera = c; camera.rmNeedsUpdate = true; }
	public Camera getCamera() { return camera; }

	// Shader Bindings
	public void bindTransforms() {
		// With no camera, nothing is uploaded and the following draw uses whatever uniforms the
		// program already holds.
		if (camera == null) {
			SysLog.writeD("ERROR: No Camera defined!");
			return;
		}
		// Pull matrix values from camera and projection
		Matrix4 tMatCamera = camera.getMatCamera();
		Matrix4 tMatProjection = camera.getMatProjection();
		
		if (camera.rmNeedsUpdate || tMatModelDirty) {
			Matrix4 tMatProjView = camera.getMatProjCamera();
			Matrix4.matrixMultiply(tMatModelViewProj, tMatProjView, tMatModel);
			tMatModelViewDirty = tMatModelViewInverseDirty = true;
			camera.rmNeedsUpdate = false;
			tMatModelDirty = false;
		}

		// Set correct program matrices
		// The modelview is built only for programs that read it or its inverse.
		if(tMatModelViewDirty && (program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW) || program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE))) {
			Matrix4.matrixMultiply(tMatModelView, tMatCamera, tMatModel);
			tMatModelViewDirty = false;			
		}
		if(program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW))
			program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW, tMatModelView); 
		
		if(program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODEL_INVERSE)) {
			if(tMatModelInverseDirty) {
				Matrix4.invert(tMatModelInverse, tMatModel);
				tMatModelInverseDirty = false;
			}
			program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODEL_INVERSE, tMatModelInverse); 
		}
		
		if(program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE)) {
			if(tMatModelViewInverseDirty) {
				Matrix4.invert(tMatModelViewInverse, tMatModelView);
				tMatModelViewInverseDirty = false;
			}
			program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE, tMatModelViewInverse);
		}
		
		// These four matrices are uploaded on every call, whether or not they changed.
		program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODEL, tMatModel);
		program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_VIEW, tMatCamera);
		program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_PROJECTION, tMatProjection);
		program.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEWPROJ, tMatModelViewProj);
	}
}
