package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

//============================================================================================================
// Mesh
//============================================================================================================
/**
 * A triangle list in vertex buffers, read from text: "frame" starts a frame of positions, "p x y z"
 * adds a position to the current frame and "t u v" a texture coordinate shared by all frames. Other
 * lines, such as # comments, are skipped.
 */
public final class Mesh {
	private final int[] vbos;			// One per frame, then the texture coordinates
	private final int frameCount;
	private final int vertexCount;
	private final boolean hasTexcoords;

	public Mesh(String text) {
		ArrayList<ArrayList<Float>> frames = new ArrayList<ArrayList<Float>>();
		ArrayList<Float> texcoords = new ArrayList<Float>();
		for(String line : text.split("\n")) {
			String[] w = line.trim().split("\\s+");
			if(w[0].equals("frame"))
				frames.add(new ArrayList<Float>());
			else if(w[0].equals("p"))
				addValues(frames.get(frames.size() - 1), w);
			else if(w[0].equals("t"))
				addValues(texcoords, w);
		}
		frameCount = frames.size();
		vertexCount = frames.get(0).size() / 3;
		hasTexcoords = !texcoords.isEmpty();

		vbos = new int[frameCount + 1];
		GL20.gl.glGenBuffers(vbos.length, vbos, 0);
		for(int i=0;i<frameCount;i++)
			upload(vbos[i], frames.get(i));
		if(hasTexcoords)
			upload(vbos[frameCount], texcoords);
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	// Rendering
	public void render(ShaderProgram program) {
		renderFrame(program, 0);
	}

	public void renderFrame(ShaderProgram program, int frame) {
		program.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, vbos[frame]);
		draw(program);
	}

	/**
	 * Hands the shader both frames and the amount of blendFrame to mix in.
	 */
	public void renderFrameBlend(ShaderProgram program, int frame, int blendFrame, float blendAmount) {
		program.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, vbos[frame]);
		program.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION_BLEND, vbos[blendFrame]);
		program.setUniform(ShaderProgram.ARG_UNIFORM_FLOAT_BLENDAMOUNT, blendAmount);
		draw(program);
	}

	void unload() {
		GL20.gl.glDeleteBuffers(vbos.length, vbos, 0);
	}

	// Helpers
	private void draw(ShaderProgram program) {
		if(hasTexcoords)
			program.setAttribute(ShaderProgram.ARG_ATTRIB_TEXCOORD0, vbos[frameCount]);
		GL20.gl.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
		// Later attributes from client memory need no buffer bound
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	private static void addValues(ArrayList<Float> dest, String[] words) {
		for(int i=1;i<words.length;i++)
			dest.add(Float.parseFloat(words[i]));
	}

	private static void upload(int vbo, ArrayList<Float> values) {
		FloatBuffer buffer = Utility.newFloatBuffer(values.size());
		for(float v : values)
			buffer.put(v);
		((Buffer) buffer).position(0);
		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
		GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, values.size() * 4, buffer, GLES20.GL_STATIC_DRAW);
	}
}
