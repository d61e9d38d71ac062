package valrarix._engine30;

import static org.junit.Assert.*;
import static valrarix._engine30.ShaderProgram.*;

import android.opengl.GLES20;

import org.junit.Test;

public class ShaderProgramTest extends EngineFixture {
	@Test
	public void linksTheNamedShadersAndFindsTheirVariables() {
		ShaderProgram tint = rm.shaderManager.createProgram("tint", "post_pass_vs", "tint_ps");
		assertSame(tint, rm.shaderManager.getProgram("tint"));
		for(int arg : new int[] { ARG_ATTRIB_POSITION, ARG_ATTRIB_TEXCOORD0, ARG_SAMPLE_DIFFUSE, ARG_UNIFORM_COLOR0 })
			assertTrue(tint.hasArgument(arg));
		assertFalse(tint.hasArgument(ARG_UNIFORM_MATRIX_MODELVIEWPROJ));

		rm.bind(tint);
		tint.setUniform(ARG_UNIFORM_COLOR0, 1, 0.5f, 0.25f, 1);
		assertArrayEquals(new float[] { 1, 0.5f, 0.25f, 1 }, gpu.uniform("u_color_0"), 0);
	}

	@Test
	public void theBufferSetterUploadsTheMiscMatrixAsAMatrix() {
		int vs = gpu.glCreateShader(GLES20.GL_VERTEX_SHADER), ps = gpu.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		gpu.glShaderSource(vs, "uniform mat4 u_mtx_misc;");
		gpu.glShaderSource(ps, "");
		ShaderProgram prog = new ShaderProgram(vs, ps);
		rm.bind(prog);
		prog.setUniform(ARG_UNIFORM_MATRIX_MISC, new Matrix4()._mBuffer);
		assertEquals(16, gpu.uniform("u_mtx_misc").length);
	}

	@Test
	public void typedSettersCheckTheSizeOfPresentVariablesAndSkipAbsentOnes() {
		ShaderProgram tint = rm.shaderManager.createProgram("tint", "post_pass_vs", "tint_ps");
		ShaderProgram pass = rm.shaderManager.createProgram("pass", "post_pass_vs", "simple_ps");
		assertThrows(RuntimeException.class, () -> tint.setUniform(ARG_UNIFORM_COLOR0, 0.5f));
		assertThrows(RuntimeException.class, () -> tint.setUniform(ARG_UNIFORM_COLOR0, new Vector3()));

		assertEquals(-1, pass.getArgumentID(ARG_UNIFORM_COLOR0));
		rm.bind(pass);
		pass.setUniform(ARG_UNIFORM_COLOR0, 0.5f);
		pass.setUniform(ARG_UNIFORM_MATRIX_MODEL, new Matrix4());
		assertNull(gpu.uniform("u_color_0"));
		assertNull(gpu.uniform("u_mtx_model"));
	}
}
