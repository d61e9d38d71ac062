package valrarix._engine30;

import static org.junit.Assert.*;

import org.junit.Test;

public class RenderPostBlurTest extends EngineFixture {
	@Test
	public void blursAcrossThenDownIntoTheResult() {
		RenderPostBlur blur = new RenderPostBlur(64, 32);
		blur.reload(rm);
		blur.process(rm, source);
		blur.bindResult();

		String work = gpu.log.get(0).split("->| ")[3];
		assertTrue(gpu.log.get(0), gpu.log.get(0).matches("draw 6 tex" + source.glID + "->" + work + " .* u_vec2_size=0.03125,0"));
		assertTrue(gpu.log.get(1), gpu.log.get(1).matches("draw 6 " + work + "->tex" + gpu.texture + " .* u_vec2_size=0,0.0625"));
		assertEquals(2, gpu.log.size());
	}

	@Test
	public void snapsToThreeFiveOrSevenTapsWithWeightsSummingToOne() {
		RenderPostBlur blur = new RenderPostBlur(8, 8);
		blur.reload(rm);
		for(int[] c : new int[][] { { 1, 3 }, { 4, 5 }, { 10, 7 } }) {
			blur.setSampleCount(c[0]);
			blur.process(rm, source);
			assertSame(rm.shaderManager.getProgram("post_blur_" + c[1]), rm.program());
			float[] w = gpu.uniform("u_color_0");
			assertEquals(1, w[0] + 2 * (w[1] + w[2] + w[3]), 1e-6);
			assertEquals(c[1] < 5, w[2] == 0);
			assertEquals(c[1] < 7, w[3] == 0);
		}
	}
}
