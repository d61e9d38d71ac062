/*
 * A mutable four-component vector whose last component is a; after vec4Multiply, divide(a) scales
 * it so a becomes 1.
 */
package valrarix._engine30;

//============================================================================================================
// Vector4
//============================================================================================================
public final class Vector4 {
	public float x, y, z, a;

	public void set(Vector3 v, float a) {
		x = v.x;
		y = v.y;
		z = v.z;
		this.a = a;
	}

	public void divide(float d) {
		x /= d;
		y /= d;
		z /= d;
		a /= d;
	}
}
