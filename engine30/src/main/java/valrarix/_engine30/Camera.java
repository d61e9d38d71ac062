package valrarix._engine30;

//============================================================================================================
// Camera
//============================================================================================================
public final class Camera {
	/**
	 * Set by whoever changes the matrices; RenderManager clears it once it has rebuilt its cached
	 * products.
	 */
	public boolean rmNeedsUpdate = true;

	private final Matrix4 matCamera = new Matrix4();
	private final Matrix4 matProjection = new Matrix4();
	private final Matrix4 matProjCamera = new Matrix4();

	// Matrices
	public Matrix4 getMatCamera() {
		return matCamera;
	}

	public Matrix4 getMatProjection() {
		return matProjection;
	}

	public Matrix4 getMatProjCamera() {
		Matrix4.matrixMultiply(matProjCamera, matProjection, matCamera);
		return matProjCamera;
	}
}
