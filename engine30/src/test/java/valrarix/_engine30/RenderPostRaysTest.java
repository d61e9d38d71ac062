package valrarix._engine30;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;

public class RenderPostRaysTest extends EngineFixture {
	@Test
	public void raysFromTheProjectedOriginAreAddedOntoTheTarget() {
		RenderPostRays rays = new RenderPostRays(16, 16);
		rays.setRayOrigin(rm.getCamera(), new Vector3(0.4f, 0, 0));
		rays.process(rm, source);
		assertEquals(6, gpu.log.size());
		String[] passes = { "0,32", "8,32", "0,16", "8,16" };
		for(int i=0;i<4;i++)
			assertTrue(gpu.log.get(i + i / 2 + 1).endsWith("u_color_0=0.7,0.5," + passes[i]));
		assertTrue(gpu.log.get(1).startsWith("draw 6 tex" + source.glID + "->"));
		String result = gpu.target();

		rm.bindFrameBuffer(null, 0, false);
		gpu.log.clear();
		rays.composite(rm, 0);
		rays.composite(rm, 0.5f);
		rays.composite(rm, 1);
		assertEquals(Arrays.asList("draw 6 " + result + "->screen u_color_0=0.5,0.5,0.5,0.5", "draw 6 " + result + "->screen"), gpu.log);
	}

	@Test
	public void processNeedsAPositiveSize() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> new RenderPostRays().process(rm, source));
		assertEquals("RenderPostRays: Invalid size (0 x 0)", e.getMessage());
	}
}
