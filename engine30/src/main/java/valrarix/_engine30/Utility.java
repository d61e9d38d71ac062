package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Scanner;

//============================================================================================================
// Utility
//============================================================================================================
public final class Utility {
	// Buffers
	/**
	 * A direct buffer in native byte order, as GL reads it.
	 */
	public static FloatBuffer newFloatBuffer(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Writes count floats from src, starting at offset, to the start of dst.
	 */
	public static void putArrayToBuffer(float[] src, int offset, FloatBuffer dst, int count) {
		((Buffer) dst).position(0);
		dst.put(src, offset, count);
	}

	// Resources
	/**
	 * The whole text of the raw resource of that name.
	 */
	static String readRawText(Context context, String name) {
		Resources res = context.getResources();
		int id = res.getIdentifier(name, "raw", context.getPackageName());
		Scanner scanner = new Scanner(res.openRawResource(id), "UTF-8").useDelimiter("\\A");
		String text = scanner.next();
		scanner.close();
		return text;
	}
}
