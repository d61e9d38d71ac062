package valrarix._engine30;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

//============================================================================================================
// BaseRenderer
//============================================================================================================
/**
 * The base of an app's renderer. It keeps the surface size, and its Context is the one the
 * managers load raw resources with.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {
	// The application Context of the last renderer made
	static Context context;

	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	public BaseRenderer(Context ctx) {
		context = ctx.getApplicationContext();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
	}

	public int surfaceWidth() {
		return surfaceWidth;
	}

	public int surfaceHeight() {
		return surfaceHeight;
	}
}
