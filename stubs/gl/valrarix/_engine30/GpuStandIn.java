package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A stand-in for the GPU and its driver, not part of the library: under Robolectric GLES20 does
 * nothing and answers 0 or null, so a run installs this as GL20.gl. It hands out ids, compiles and
 * links everything, finds a variable when its name stands in the program's shader sources, reports
 * frame buffers complete, and logs clears and draws. All other calls go on to GL20.
 */
public class GpuStandIn extends GL20 {
	public String deviceName = "Stand-in GPU";
	public final List<String> log = new ArrayList<String>();
	public int program, frameBuffer, texture;		// in use and bound

	private int nextID = 1;
	private final Map<Integer, String> sources = new HashMap<Integer, String>();		// by shader; by -program, all its shaders
	private final Map<Integer, Integer> colorTextures = new HashMap<Integer, Integer>();	// by frame buffer
	private final List<String> locations = new ArrayList<String>();		// "program name" by location
	private final Map<String, float[]> values = new TreeMap<String, float[]>();		// by "program name"

	/** The value last set for a uniform of the program in use, or null. */
	public float[] uniform(String name) {
		return values.get(program + " " + name);
	}

	/** The colour texture of the bound frame buffer, or the screen. */
	public String target() {
		return frameBuffer == 0 ? "screen" : "tex" + colorTextures.get(frameBuffer);
	}

	@Override public String glGetString(int name) { return name == GLES20.GL_RENDERER ? deviceName : "stand-in"; }
	@Override public int glCreateShader(int type) { return nextID++; }
	@Override public int glCreateProgram() { return nextID++; }
	@Override public void glGenBuffers(int n, int[] ids, int offset) { gen(n, ids, offset); }
	@Override public void glGenTextures(int n, int[] ids, int offset) { gen(n, ids, offset); }
	@Override public void glGenFramebuffers(int n, int[] ids, int offset) { gen(n, ids, offset); }
	@Override public void glShaderSource(int shader, String src) { sources.put(shader, src); }
	@Override public void glAttachShader(int prog, int shader) { sources.merge(-prog, sources.get(shader), String::concat); }
	@Override public void glGetShaderiv(int shader, int pname, int[] out, int offset) { out[offset] = 1; }
	@Override public void glGetProgramiv(int prog, int pname, IntBuffer out) { out.put(0, 1); }
	@Override public int glGetAttribLocation(int prog, String name) { return location(prog, name); }
	@Override public int glGetUniformLocation(int prog, String name) { return location(prog, name); }
	@Override public int glCheckFramebufferStatus(int target) { return GLES20.GL_FRAMEBUFFER_COMPLETE; }

	@Override public void glUseProgram(int prog) { program = prog; }
	@Override public void glBindFramebuffer(int target, int id) { frameBuffer = id; }
	@Override public void glBindTexture(int target, int id) { texture = id; }
	@Override public void glFramebufferTexture2D(int target, int attach, int texTarget, int tex, int level) { colorTextures.put(frameBuffer, tex); }
	@Override public void glUniform1f(int loc, float x) { values.put(locations.get(loc), new float[] { x }); }
	@Override public void glUniform2f(int loc, float x, float y) { values.put(locations.get(loc), new float[] { x, y }); }
	@Override public void glUniform4f(int loc, float x, float y, float z, float w) { values.put(locations.get(loc), new float[] { x, y, z, w }); }
	@Override public void glUniformMatrix4fv(int loc, int count, boolean transpose, FloatBuffer v) {
		float[] m = new float[16];
		v.duplicate().get(m);
		values.put(locations.get(loc), m);
	}
	@Override public void glClear(int mask) { log.add(String.format("clear 0x%x of %s", mask, target())); }
	/** Logs "draw <count> tex<bound>-><target>", then the program's uniforms of up to 4 values. */
	@Override public void glDrawArrays(int mode, int first, int count) {
		StringBuilder line = new StringBuilder("draw " + count + " tex" + texture + "->" + target());
		for(Map.Entry<String, float[]> e : values.entrySet()) {
			if(e.getKey().startsWith(program + " ") && e.getValue().length <= 4) {
				line.append(e.getKey().substring(e.getKey().indexOf(' ')));
				for(int i=0;i<e.getValue().length;i++)
					line.append(i == 0 ? '=' : ',').append(String.format(Locale.ROOT, "%.4g", e.getValue()[i]).replaceAll("\\.?0+$", ""));
			}
		}
		log.add(line.toString());
	}

	private void gen(int n, int[] ids, int offset) {
		for(int i=0;i<n;i++)
			ids[offset + i] = nextID++;
	}

	private int location(int prog, String name) {
		if(!Pattern.compile("\\b" + name + "\\b").matcher(sources.getOrDefault(-prog, "")).find())
			return -1;
		if(!locations.contains(prog + " " + name))
			locations.add(prog + " " + name);
		return locations.indexOf(prog + " " + name);
	}
}
