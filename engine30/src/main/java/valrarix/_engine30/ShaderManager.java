package valrarix._engine30;

import android.opengl.GLES20;

import java.util.HashMap;

//============================================================================================================
// ShaderManager
//============================================================================================================
/**
 * Programs by name, linked from shaders compiled from the raw resources. Each shader source is
 * compiled once and shared by the programs that use it.
 */
public final class ShaderManager {
	private final HashMap<String, ShaderProgram> programs = new HashMap<String, ShaderProgram>();
	private final HashMap<String, Integer> shaders = new HashMap<String, Integer>();

	/**
	 * A program made again under a name replaces, and unloads, the one kept there.
	 */
	public ShaderProgram createProgram(String name, String vsName, String psName) {
		ShaderProgram prog = new ShaderProgram(getShader(vsName, GLES20.GL_VERTEX_SHADER), getShader(psName, GLES20.GL_FRAGMENT_SHADER));
		ShaderProgram old = programs.put(name, prog);
		if(old != null)
			old.unload();
		return prog;
	}

	public ShaderProgram getProgram(String name) {
		return programs.get(name);
	}

	public void unload() {
		for(ShaderProgram prog : programs.values())
			prog.unload();
		for(int id : shaders.values())
			GL20.gl.glDeleteShader(id);
		programs.clear();
		shaders.clear();
	}

	private int getShader(String resName, int type) {
		Integer cached = shaders.get(resName);
		if(cached != null)
			return cached;

		int id = GL20.gl.glCreateShader(type);
		GL20.gl.glShaderSource(id, Utility.readRawText(BaseRenderer.context, resName));
		GL20.gl.glCompileShader(id);
		int[] status = new int[1];
		GL20.gl.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0);
		if(status[0] == 0) {
			SysLog.writeD("ERROR: Couldn't compile " + resName + ": " + GL20.gl.glGetShaderInfoLog(id));
			GL20.gl.glDeleteShader(id);
			throw new RuntimeException("Compiling shader didn't work");
		}
		shaders.put(resName, id);
		return id;
	}
}
