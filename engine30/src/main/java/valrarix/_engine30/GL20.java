/*
 * Gives the engine one object through which all its OpenGL ES 2.0 work flows: each method forwards
 * its arguments unchanged to the GLES20 method of the same name and returns its result. Because
 * the methods are instance methods on a non-final class and gl is a mutable static, EngineExample
 * and EngineFixture assign their own GL20 subclass to gl before making any engine object, and see
 * every call.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

//============================================================================================================
// GL20
//============================================================================================================
/**
 * The GL calls the engine makes, each passed on to GLES20. The engine calls them through gl, so a
 * subclass installed there sees every call.
 */
public class GL20 {
	/**
	 * Every call site shown reads GL20.gl afresh instead of keeping a reference, so the instance
	 * must be in place before constructors such as FrameBuffer or Mesh run, since they issue GL
	 * calls at once.
	 */
	public static GL20 gl = new GL20();

	// Context State
	public String renderer;
	/**
	 * Both strings stay null until enumerate() runs with a GL context current; GL_EXTENSIONS comes
	 * back as one space-separated list.
	 */
	public String extensions;

	/**
	 * Re-reads the strings above; called after the GL context changes.
	 */
	public void enumerate() {
		// Goes through this object's own glGetString, so a subclass that overrides it also decides
		// what these fields hold.
		renderer = glGetString(GLES20.GL_RENDERER);
		extensions = glGetString(GLES20.GL_EXTENSIONS);
	}

	// Shaders and Programs
	public int glCreateShader(int type) { return GLES20.glCreateShader(type); }
	public void glShaderSource(int shader, String src) { GLES20.glShaderSource(shader, src); }
	public void glCompileShader(int shader) { GLES20.glCompileShader(shader); }
	public void glGetShaderiv(int shader, int pname, int[] out, int offset) { GLES20.glGetShaderiv(shader, pname, out, offset); }
	public String glGetShaderInfoLog(int shader) { return GLES20.glGetShaderInfoLog(shader); }
	public void glDeleteShader(int shader) { GLES20.glDeleteShader(shader); }
	public int glCreateProgram() { return GLES20.glCreateProgram(); }
	public void glAttachShader(int program, int shader) { GLES20.glAttachShader(program, shader); }
	public void glDetachShader(int program, int shader) { GLES20.glDetachShader(program, shader); }
	public void glLinkProgram(int program) { GLES20.glLinkProgram(program); }
	/**
	 * Unlike glGetShaderiv, this takes an IntBuffer, so the result lands at the buffer's current
	 * position.
	 */
	public void glGetProgramiv(int program, int pname, IntBuffer out) { GLES20.glGetProgramiv(program, pname, out); }
	public String glGetProgramInfoLog(int program) { return GLES20.glGetProgramInfoLog(program); }
	public void glDeleteProgram(int program) { GLES20.glDeleteProgram(program); }
	public void glUseProgram(int program) { GLES20.glUseProgram(program); }
	public int glGetAttribLocation(int program, String name) { return GLES20.glGetAttribLocation(program, name); }
	public int glGetUniformLocation(int program, String name) { return GLES20.glGetUniformLocation(program, name); }

	// Vertex Attributes and Uniforms
	public void glVertexAttribPointer(int index, int size, int type, boolean norm, int stride, Buffer ptr) { GLES20.glVertexAttribPointer(index, size, type, norm, stride, ptr); }
	/**
	 * This overload is a byte offset into the buffer bound to GL_ARRAY_BUFFER at the time of the
	 * call; with no buffer bound, the Buffer overload reads client memory instead.
	 */
	public void glVertexAttribPointer(int index, int size, int type, boolean norm, int stride, int offset) { GLES20.glVertexAttribPointer(index, size, type, norm, stride, offset); }
	public void glEnableVertexAttribArray(int index) { GLES20.glEnableVertexAttribArray(index); }
	public void glDisableVertexAttribArray(int index) { GLES20.glDisableVertexAttribArray(index); }
	public void glUniform1f(int loc, float x) { GLES20.glUniform1f(loc, x); }
	public void glUniform2f(int loc, float x, float y) { GLES20.glUniform2f(loc, x, y); }
	public void glUniform3f(int loc, float x, float y, float z) { GLES20.glUniform3f(loc, x, y, z); }
	public void glUniform4f(int loc, float x, float y, float z, float w) { GLES20.glUniform4f(loc, x, y, z, w); }
	public void glUniform1i(int loc, int x) { GLES20.glUniform1i(loc, x); }
	public void glUniform1fv(int loc, int count, FloatBuffer v) { GLES20.glUniform1fv(loc, count, v); }
	public void glUniform2fv(int loc, int count, FloatBuffer v) { GLES20.glUniform2fv(loc, count, v); }
	public void glUniform3fv(int loc, int count, FloatBuffer v) { GLES20.glUniform3fv(loc, count, v); }
	public void glUniform4fv(int loc, int count, FloatBuffer v) { GLES20.glUniform4fv(loc, count, v); }
	/**
	 * count is in matrices, not floats; GL ES 2.0 accepts only false for transpose, so the data
	 * must already be column-major, and it is read from the buffer's current position.
	 */
	public void glUniformMatrix4fv(int loc, int count, boolean transpose, FloatBuffer v) { GLES20.glUniformMatrix4fv(loc, count, transpose, v); }

	// Buffers, Textures and Frame Buffers
	public void glGenBuffers(int n, int[] ids, int offset) { GLES20.glGenBuffers(n, ids, offset); }
	public void glBindBuffer(int target, int id) { GLES20.glBindBuffer(target, id); }
	/**
	 * size is in bytes, so float data is passed as count * 4.
	 */
	public void glBufferData(int target, int size, Buffer data, int usage) { GLES20.glBufferData(target, size, data, usage); }
	public void glDeleteBuffers(int n, int[] ids, int offset) { GLES20.glDeleteBuffers(n, ids, offset); }
	public void glGenTextures(int n, int[] ids, int offset) { GLES20.glGenTextures(n, ids, offset); }
	/**
	 * Takes GL_TEXTURE0 plus the unit number, not the bare unit index that glUniform1i gives a
	 * sampler.
	 */
	public void glActiveTexture(int texture) { GLES20.glActiveTexture(texture); }
	public void glBindTexture(int target, int id) { GLES20.glBindTexture(target, id); }
	/**
	 * pixels may be null, which allocates storage without filling it.
	 */
	public void glTexImage2D(int target, int level, int ifmt, int w, int h, int border, int fmt, int type, Buffer pixels) { GLES20.glTexImage2D(target, level, ifmt, w, h, border, fmt, type, pixels); }
	public void glTexParameteri(int target, int pname, int param) { GLES20.glTexParameteri(target, pname, param); }
	public void glDeleteTextures(int n, int[] ids, int offset) { GLES20.glDeleteTextures(n, ids, offset); }
	public void glGenFramebuffers(int n, int[] ids, int offset) { GLES20.glGenFramebuffers(n, ids, offset); }
	public void glBindFramebuffer(int target, int id) { GLES20.glBindFramebuffer(target, id); }
	public void glFramebufferTexture2D(int target, int attach, int texTarget, int tex, int level) { GLES20.glFramebufferTexture2D(target, attach, texTarget, tex, level); }
	/**
	 * Reports on whichever frame buffer is bound to target, so the one to check must be bound
	 * first.
	 */
	public int glCheckFramebufferStatus(int target) { return GLES20.glCheckFramebufferStatus(target); }
	public void glDeleteFramebuffers(int n, int[] ids, int offset) { GLES20.glDeleteFramebuffers(n, ids, offset); }

	// State and Drawing
	public String glGetString(int name) { return GLES20.glGetString(name); }
	public void glEnable(int cap) { GLES20.glEnable(cap); }
	public void glDisable(int cap) { GLES20.glDisable(cap); }
	public void glBlendFunc(int src, int dst) { GLES20.glBlendFunc(src, dst); }
	public void glDepthMask(boolean flag) { GLES20.glDepthMask(flag); }
	public void glViewport(int x, int y, int w, int h) { GLES20.glViewport(x, y, w, h); }
	public void glClear(int mask) { GLES20.glClear(mask); }
	/**
	 * count is in vertices, not triangles or floats.
	 */
	public void glDrawArrays(int mode, int first, int count) { GLES20.glDrawArrays(mode, first, count); }
}
