/*
 * Walks an app's life on the JVM: three launches of MainActivity go through RateAppReminder, then
 * a renderer is driven by hand through surface creation, a 480x800 resize and one frame. GL20.gl
 * is replaced by gpu before any engine object exists, and show prints the calls it logged after
 * each step.
 */
package valrarix._engine30;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** How an app uses the engine, on the GPU stand-in: mvn -q -B -pl engine30 -am test -Dtest=EngineExample */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
	/**
	 * Static so that show, called from AppRenderer's callbacks, reads the same log; clearing it
	 * after each printout keeps every step's output separate.
	 */
	static final GpuStandIn gpu = new GpuStandIn();

	/** Prints what the stand-in saw since the last step. */
	static void show(String step) {
		System.out.println(step);
		for(String line : gpu.log)
			System.out.println("    " + line);
		gpu.log.clear();
	}

	/** The app's renderer: an image on a quad, blurred, with light rays added on top. */
	static class AppRenderer extends BaseRenderer {
		final Camera camera = new Camera();
		final RenderPostBlur blur = new RenderPostBlur(0, 0);
		final RenderPostRays rays = new RenderPostRays();
		RenderManager rm;
		ShaderProgram scene;
		TextureManager.TextureInfo image;

		AppRenderer(Context ctx) { super(ctx); }

		@Override public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			rm = new RenderManager(this);
			rm.onContextChanged();
			rm.setCamera(camera);
			scene = rm.shaderManager.createProgram("scene", "simple_vs", "tint_ps");
			ByteBuffer pixels = ByteBuffer.allocateDirect(16);	// 2x2, one pixel white
			// put leaves the position at 4, so it is reset to 0 for GL to read from the first
			// pixel.
			pixels.put(new byte[] { -1, -1, -1, -1 }).position(0);
			image = rm.texManager.createTexture(2, 2, pixels);
			blur.reload(rm);
			show("surface created on '" + GL20.gl.renderer + "': program scene " + scene.getID() + ", image tex" + image.glID);
		}

		@Override public void onSurfaceChanged(GL10 unused, int width, int height) {
			super.onSurfaceChanged(unused, width, height);
			// For 480x800 the factor is 800 / 480 ≈ 1.667, multiplied onto the existing
			// projection; the edit is in place, so rmNeedsUpdate is then set by hand.
			camera.getMatProjection().scale(height / (float) width, 1, 1);	// square pixels
			camera.rmNeedsUpdate = true;
			// A quarter of the surface, 120x200 here.
			blur.setResultSize(width / 4, height / 4);
			rays.setSize(width / 4, height / 4);
			show("surface changed to " + surfaceWidth() + "x" + surfaceHeight() + ", effects at " + width / 4 + "x" + height / 4);
		}

		@Override public void onDrawFrame(GL10 unused) {
			blur.process(rm, image);
			show("blur.process, across then down:");
			rm.bindFrameBuffer(null, GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT, true);
			rm.bind(scene);
			scene.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, 1, 0.9f, 0.8f, 1);
			scene.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
			blur.bindResult();
			rm.matModelRotate(15, 0, 0, 1);
			rm.render(rm.meshManager.getMeshByName("plane_rendertarget"));
			// Column-major storage puts row 0 at indices 0, 4, 8 and 12.
			float[] mvp = gpu.uniform("u_mtx_modelviewproj");
			show(String.format("blur.bindResult, the quad tinted and turned 15 degrees (mvp row 0: %.3f %.3f %.3f %.3f):", mvp[0], mvp[4], mvp[8], mvp[12]));
			rays.setRayOrigin(camera, new Vector3(0.5f, 0.5f, 0));
			rays.process(rm, image);
			show("rays.setRayOrigin(0.5, 0.5, 0), rays.process in two passes:");
			rm.bindFrameBuffer(null, 0, false);
			rays.composite(rm, 0.5f);
			show("rays.composite at 0.5:");
		}
	}

	/** The app's activity: asks for a rating on the third launch. */
	public static class MainActivity extends Activity {
		@Override protected void onCreate(Bundle state) {
			super.onCreate(state);
			// With 0 days and a count of 3, only the third launch returns true.
			boolean asked = RateAppReminder.app_launched(this, "Demo", 0, 3);
			System.out.println("launch: rate dialog " + (asked ? "shown" : "not shown"));
		}
	}

	@Test
	public void run() {
		for(int i=0;i<3;i++)
			Robolectric.buildActivity(MainActivity.class).setup();

		// Installed before the renderer is made, so that every GL call in the steps below goes
		// through gpu.
		GL20.gl = gpu;
		AppRenderer renderer = new AppRenderer(RuntimeEnvironment.getApplication());
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onDrawFrame(null);
	}
}
