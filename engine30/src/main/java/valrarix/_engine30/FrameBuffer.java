/*
 * Wraps a GL frame buffer whose single colour attachment is a texture made by
 * TextureManager.newTexture: bind() makes it the render target, and bindColorTexture() later lets
 * a pass sample what was drawn into it. Both GL names sit in one-element arrays because the GL20
 * generate and delete calls fill and free names by array and offset. destroy() frees both names.
 */
package valrarix._engine30;

import android.opengl.GLES20;

//============================================================================================================
// FrameBuffer
//============================================================================================================
/**
 * An off-screen render target with one colour texture.
 */
public final class FrameBuffer {
	private final int width;
	private final int height;
	private final int textureTarget;
	private final int[] textureID = new int[1];
	private final int[] frameBufferID = new int[1];

	/**
	 * Leaves the default frame buffer bound.
	 */
	public FrameBuffer(int width, int height, int textureTarget, int format) {
		this.width = width;
		this.height = height;
		this.textureTarget = textureTarget;
		// Pixels are null, so GL allocates the storage without filling it; the contents are
		// undefined until something renders into this buffer.
		textureID[0] = TextureManager.newTexture(textureTarget, format, width, height, null);

		GL20.gl.glGenFramebuffers(1, frameBufferID, 0);
		GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferID[0]);
		GL20.gl.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, textureTarget, textureID[0], 0);
		// The status must be read while this buffer is bound, and the default is rebound before
		// the check so that a throw does not leave this buffer bound.
		int status = GL20.gl.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		if(status != GLES20.GL_FRAMEBUFFER_COMPLETE)
			throw new RuntimeException("FrameBuffer: incomplete");
	}

	public void bind() {
		GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferID[0]);
	}

	/**
	 * Binds the colour texture on the active texture unit.
	 */
	public void bindColorTexture() {
		GL20.gl.glBindTexture(textureTarget, textureID[0]);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void destroy() {
		GL20.gl.glDeleteFramebuffers(1, frameBufferID, 0);
		GL20.gl.glDeleteTextures(1, textureID, 0);
	}
}
