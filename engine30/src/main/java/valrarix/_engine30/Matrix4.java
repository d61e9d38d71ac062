package valrarix._engine30;

import java.nio.Buffer;
import java.nio.FloatBuffer;

//============================================================================================================
// Matrix4
//============================================================================================================
/**
 * A 4x4 matrix, column-major: element (row r, column c) is _m[c * 4 + r]. Every change is copied to
 * _mBuffer, which GL reads directly.
 */
public final class Matrix4 {
	public final float[] _m = new float[16];
	public final FloatBuffer _mBuffer = Utility.newFloatBuffer(16);
	private static final float[] IDENTITY = { 1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  0, 0, 0, 1 };

	public Matrix4() {
		setIdentity();
	}

	// Setters
	public void set(Matrix4 mat) {
		set(mat._m);
	}

	private void set(float[] m) {
		System.arraycopy(m, 0, _m, 0, 16);
		Utility.putArrayToBuffer(_m, 0, _mBuffer, 16);
		((Buffer) _mBuffer).position(0);
	}

	public void setIdentity() {
		set(IDENTITY);
	}

	public boolean isIdentity() {
		for(int i=0;i<16;i++) {
			if(_m[i] != IDENTITY[i])
				return false;
		}
		return true;
	}

	/**
	 * Replaces the matrix with a rotation of angle degrees about the axis (x, y, z).
	 */
	public void createRotation(float angle, float x, float y, float z) {
		set(rotation(angle, x, y, z));
	}

	// Transforms (each multiplies on the right, so it applies before the current matrix)
	public void translate(float x, float y, float z) {
		set(multiply(_m, new float[] { 1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 1, 0,  x, y, z, 1 }));
	}

	public void scale(float x, float y, float z) {
		set(multiply(_m, new float[] { x, 0, 0, 0,  0, y, 0, 0,  0, 0, z, 0,  0, 0, 0, 1 }));
	}

	public void rotate(float angle, float x, float y, float z) {
		set(multiply(_m, rotation(angle, x, y, z)));
	}

	/**
	 * dest = this * v; dest may be v itself.
	 */
	public void vec4Multiply(Vector4 dest, Vector4 v) {
		float x = v.x, y = v.y, z = v.z, a = v.a;
		dest.x = _m[0] * x + _m[4] * y + _m[8] * z + _m[12] * a;
		dest.y = _m[1] * x + _m[5] * y + _m[9] * z + _m[13] * a;
		dest.z = _m[2] * x + _m[6] * y + _m[10] * z + _m[14] * a;
		dest.a = _m[3] * x + _m[7] * y + _m[11] * z + _m[15] * a;
	}

	/**
	 * dest = a * b; dest may be a or b.
	 */
	public static void matrixMultiply(Matrix4 dest, Matrix4 a, Matrix4 b) {
		dest.set(multiply(a._m, b._m));
	}

	/**
	 * Gauss-Jordan elimination with partial pivoting; dest may be src.
	 */
	public static void invert(Matrix4 dest, Matrix4 src) {
		float[] a = src._m.clone();
		float[] inv = IDENTITY.clone();
		for(int c=0;c<4;c++) {
			int p = c;
			for(int r=c+1;r<4;r++) {
				if(Math.abs(a[c * 4 + r]) > Math.abs(a[c * 4 + p]))
					p = r;
			}
			for(int k=0;k<4;k++) {
				swap(a, k * 4 + p, k * 4 + c);
				swap(inv, k * 4 + p, k * 4 + c);
			}
			float d = a[c * 4 + c];
			for(int k=0;k<4;k++) {
				a[k * 4 + c] /= d;
				inv[k * 4 + c] /= d;
			}
			for(int r=0;r<4;r++) {
				float f = a[c * 4 + r];
				if(r == c || f == 0)
					continue;
				for(int k=0;k<4;k++) {
					a[k * 4 + r] -= f * a[k * 4 + c];
					inv[k * 4 + r] -= f * inv[k * 4 + c];
				}
			}
		}
		dest.set(inv);
	}

	// Helpers
	private static float[] multiply(float[] a, float[] b) {
		float[] m = new float[16];
		for(int c=0;c<4;c++) {
			for(int r=0;r<4;r++) {
				m[c * 4 + r] = a[r] * b[c * 4] + a[4 + r] * b[c * 4 + 1] + a[8 + r] * b[c * 4 + 2] + a[12 + r] * b[c * 4 + 3];
			}
		}
		return m;
	}

	private static float[] rotation(float angle, float x, float y, float z) {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		x /= len;
		y /= len;
		z /= len;
		double rad = Math.toRadians(angle);
		float s = (float) Math.sin(rad), c = (float) Math.cos(rad), t = 1 - c;
		return new float[] {
			t * x * x + c,     t * x * y + s * z, t * x * z - s * y, 0,
			t * x * y - s * z, t * y * y + c,     t * y * z + s * x, 0,
			t * x * z + s * y, t * y * z - s * x, t * z * z + c,     0,
			0, 0, 0, 1 };
	}

	private static void swap(float[] m, int i, int j) {
		float t = m[i];
		m[i] = m[j];
		m[j] = t;
	}
}
