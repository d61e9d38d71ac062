package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.util.ArrayList;

//============================================================================================================
// TextureManager
//============================================================================================================
public final class TextureManager {
	/**
	 * A texture as GL binds it: its target (such as GL_TEXTURE_2D) and its name.
	 */
	public static final class TextureInfo {
		public final int glType;
		public final int glID;

		TextureInfo(int glType, int glID) {
			this.glType = glType;
			this.glID = glID;
		}
	}

	private final ArrayList<TextureInfo> textures = new ArrayList<TextureInfo>();

	/**
	 * A 2D RGBA texture made from pixels, 4 bytes each, bottom row first.
	 */
	public TextureInfo createTexture(int width, int height, Buffer pixels) {
		TextureInfo info = new TextureInfo(GLES20.GL_TEXTURE_2D, newTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA, width, height, pixels));
		textures.add(info);
		return info;
	}

	public void unload() {
		for(TextureInfo tex : textures)
			GL20.gl.glDeleteTextures(1, new int[] { tex.glID }, 0);
		textures.clear();
	}

	/**
	 * Leaves the new texture bound. Filtering is linear and coordinates clamp to the edge, so any
	 * size works under GL ES 2.
	 */
	static int newTexture(int target, int format, int width, int height, Buffer pixels) {
		int[] id = new int[1];
		GL20.gl.glGenTextures(1, id, 0);
		GL20.gl.glBindTexture(target, id[0]);
		GL20.gl.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GL20.gl.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GL20.gl.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GL20.gl.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GL20.gl.glTexImage2D(target, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, pixels);
		return id[0];
	}
}
