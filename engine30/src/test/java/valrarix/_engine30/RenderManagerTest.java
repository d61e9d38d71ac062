package valrarix._engine30;

import static org.junit.Assert.*;

import android.opengl.GLES20;

import org.junit.Test;

public class RenderManagerTest extends EngineFixture {
	@Test
	public void rendersAMeshWithTheModelViewProjection() {
		rm.bind(rm.shaderManager.createProgram("scene", "simple_vs", "tint_ps"));
		rm.matModelTranslate(1, 2, 3);
		rm.render(rm.meshManager.getMeshByName("plane_rendertarget"));

		assertTrue(gpu.log.toString().matches("\\[draw 6 tex\\d+->screen]"));
		assertArrayEquals(rm.getModelViewProj()._m, gpu.uniform("u_mtx_modelviewproj"), 0);
		Vector4 v = new Vector4();
		v.a = 1;
		rm.transformVec4(v, v);
		assertArrayEquals(new float[] { 1, 2, 3, 1 }, new float[] { v.x, v.y, v.z, v.a }, 0);
	}

	@Test
	public void matricesAreRebuiltOnlyAfterAModelChange() {
		Camera camera = rm.getCamera();
		assertTrue(rm.getModelViewProj().isIdentity());
		camera.getMatCamera().scale(2, 2, 2);
		camera.rmNeedsUpdate = false;		// a change the manager is not told of

		rm.matModelIdentity();				// already identity: nothing to rebuild
		assertTrue(rm.getModelViewProj().isIdentity());

		rm.matModelTranslate(0, 0, -2);
		assertEquals(-4, rm.getModelViewProj()._m[14], 0);		// the camera's scale, picked up now
		assertEquals(2, rm.getModelInverse()._m[14], 0);
		rm.matModelIdentity();
		assertTrue(rm.getModelInverse().isIdentity());
	}

	@Test
	public void aCameraMoveReachesTheModelviewAndItsInverse() {
		Mesh mesh = rm.meshManager.getMeshByName("plane_rendertarget");
		Camera camera = rm.getCamera();
		Matrix4 model = new Matrix4(), modelView = new Matrix4(), inverse = new Matrix4();
		rm.matModelRotate(30, 0, 1, 0);
		rm.matModelGet(model);

		rm.bind(program("uniform mat4 u_mtx_modelview_inverse;"));
		camera.getMatCamera().translate(0, 0, -5);
		camera.rmNeedsUpdate = true;
		rm.render(mesh);						// the only reader of the modelview is its inverse
		Matrix4.matrixMultiply(modelView, camera.getMatCamera(), model);
		Matrix4.invert(inverse, modelView);
		assertArrayEquals(inverse._m, gpu.uniform("u_mtx_modelview_inverse"), 1e-5f);

		rm.bind(program("uniform mat4 u_mtx_modelview, u_mtx_modelview_inverse;"));
		rm.render(mesh);
		camera.getMatCamera().translate(-4, 1, 3);
		camera.rmNeedsUpdate = true;
		rm.getModelViewProj();					// consumes the camera's change before the render
		rm.render(mesh);
		Matrix4.matrixMultiply(modelView, camera.getMatCamera(), model);
		Matrix4.invert(inverse, modelView);
		assertArrayEquals(modelView._m, gpu.uniform("u_mtx_modelview"), 1e-5f);
		assertArrayEquals(inverse._m, gpu.uniform("u_mtx_modelview_inverse"), 1e-5f);
	}

	private ShaderProgram program(String vsSource) {
		int vs = GL20.gl.glCreateShader(GLES20.GL_VERTEX_SHADER), ps = GL20.gl.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		GL20.gl.glShaderSource(vs, "attribute vec4 a_position;\n" + vsSource);
		GL20.gl.glShaderSource(ps, "void main() {}");
		return new ShaderProgram(vs, ps);
	}

	@Test
	public void adrenoAlsoClearsColourWhenAllowed() {
		gpu.deviceName = "Adreno (TM) 330";
		rm.bindFrameBuffer(null, 0, true);
		rm.bindFrameBuffer(null, 0, false);
		rm.bindFrameBuffer(null, GLES20.GL_DEPTH_BUFFER_BIT, false);
		assertEquals("[clear 0x4000 of screen, clear 0x100 of screen]", gpu.log.toString());

		gpu.log.clear();
		gpu.deviceName = "Mali-400";		// read once per manager
		new RenderManager(null).bindFrameBuffer(null, 0, true);
		assertTrue(gpu.log.isEmpty());
	}
}
