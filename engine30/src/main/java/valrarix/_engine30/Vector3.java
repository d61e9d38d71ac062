/*
 * A plain mutable point of three floats; the empty constructor leaves all three at zero.
 */
package valrarix._engine30;

//============================================================================================================
// Vector3
//============================================================================================================
public final class Vector3 {
	public float x, y, z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
