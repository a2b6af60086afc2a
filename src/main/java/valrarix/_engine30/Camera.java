package valrarix._engine30;

/**
 * A viewer in the scene: the view matrix (getMatCamera) from its position and look-at point, and
 * the perspective projection (getMatProjection) from its lens and aspect ratio, both in GL
 * conventions (the eye looks down -Z of view space; clip space is -1..1).
 */
public class Camera {
	private final int id;
	private float aspectRatio = 1;
	private final Vector3 position = new Vector3();
	private final Vector3 direction = new Vector3(0, 1, 0);
	private final Matrix4 matCamera = new Matrix4();
	private final Matrix4 matProjection = new Matrix4();

	public Camera(int id) {
		this.id = id;
	}

	/** Width divided by height of the surface; read by the next setLensPerspective. */
	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	/** Places the eye at (eyeX, eyeY, eyeZ) looking at (lookX, lookY, lookZ), with (upX, upY, upZ) towards the top of the screen. */
	public void setPositionAndLook(float eyeX, float eyeY, float eyeZ, float lookX, float lookY, float lookZ, float upX, float upY, float upZ) {
		position.set(eyeX, eyeY, eyeZ);
		final Vector3 f = direction;
		// Eye and look-at point must differ, or the direction has no length.
		f.set(lookX - eyeX, lookY - eyeY, lookZ - eyeZ);
		f.normalize();
		final Vector3 s = new Vector3();
		// up must not be parallel to the direction, or s is a zero vector.
		Vector3.crossProduct(s, f, new Vector3(upX, upY, upZ));
		s.normalize();
		final Vector3 u = new Vector3();
		Vector3.crossProduct(u, s, f);
		// rows s, u, -f of the rotation, then the eye moved to the origin
		matCamera.set(new float[] {
			s.x, u.x, -f.x, 0,
			s.y, u.y, -f.y, 0,
			s.z, u.z, -f.z, 0,
			-s.dotProduct(position), -u.dotProduct(position), f.dotProduct(position), 1 });
	}

	/** A perspective lens with a vertical field of view of fovDeg degrees and the near and far clip distances. */
	public void setLensPerspective(float fovDeg, float near, float far) {
		// Example: fovDeg 90 gives f = 1, and with aspect ratio 2 the first entry is 0.5. near and
		// far must differ.
		final float f = (float)(1.0 / Math.tan(Math.toRadians(fovDeg) / 2.0));
		matProjection.set(new float[] {
			f / aspectRatio, 0, 0, 0,
			0, f, 0, 0,
			0, 0, (far + near) / (near - far), -1,
			0, 0, 2 * far * near / (near - far), 0 });
	}

	/** The vertical field of view (degrees) that gives fovH degrees across a surface of the given width/height ratio. */
	public static float fovHorizontalToVertical(float fovH, float aspectRatio) {
		// Example: 90 degrees across at aspect ratio 2 gives 2 * atan(0.5), about 53.1 degrees
		// vertical.
		return (float)Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(fovH) / 2.0) / aspectRatio));
	}

	public Vector3 getPosition() {
		return position;
	}

	/** The unit vector from the eye towards the look-at point. */
	public Vector3 getDirection() {
		return direction;
	}

	/** The view matrix: world space to the camera's space. */
	public Matrix4 getMatCamera() {
		return matCamera;
	}

	public Matrix4 getMatProjection() {
		return matProjection;
	}
}
