/*
 * Builds a fresh engine before each test of a subclass; since JUnit makes a new instance per test,
 * gpu and its log never carry over between tests.
 */
package valrarix._engine30;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** The host's part: the stand-in installed, a 64x32 surface and a RenderManager with a plain camera. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineFixture {
	final GpuStandIn gpu = new GpuStandIn();
	RenderManager rm;
	TextureManager.TextureInfo source;

	@Before
	public void setUpEngine() {
		GL20.gl = gpu;
		// Making any BaseRenderer also sets the shared static context that the managers read raw
		// resources through.
		BaseRenderer renderer = new BaseRenderer(RuntimeEnvironment.getApplication()) {
			@Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
			@Override public void onDrawFrame(GL10 gl) {}
		};
		renderer.onSurfaceChanged(null, 64, 32);
		rm = new RenderManager(renderer);
		rm.setCamera(new Camera());
		source = rm.texManager.createTexture(1, 1, null);
	}
}
