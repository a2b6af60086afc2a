package valrarix._engine30;

/** A point or direction in 3D space. */
public class Vector3 {
	public float x, y, z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float distanceTo(float x, float y, float z) {
		final float dx = this.x - x;
		final float dy = this.y - y;
		final float dz = this.z - z;
		return (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
	}

	public static float distanceBetween(Vector3 a, Vector3 b) {
		return a.distanceTo(b.x, b.y, b.z);
	}

	/** dest = a x b; dest may be a or b. */
	public static void crossProduct(Vector3 dest, Vector3 a, Vector3 b) {
		// All three components go into locals before set, so a dest that is also a or b is not
		// read after it is changed.
		final float cx = a.y*b.z - a.z*b.y;
		final float cy = a.z*b.x - a.x*b.z;
		final float cz = a.x*b.y - a.y*b.x;
		dest.set(cx, cy, cz);
	}

	public float dotProduct(Vector3 v) {
		return x*v.x + y*v.y + z*v.z;
	}

	/** Scales to length 1; a zero vector has no direction and gives NaN. */
	public void normalize() {
		final float len = (float)Math.sqrt(x*x + y*y + z*z);
		x /= len;
		y /= len;
		z /= len;
	}

	/** Angle in degrees of the vector's XY projection about the Z axis, counted from +X towards +Y. */
	public float angleZ() {
		// atan2 gives -180..180 degrees. Example: (0, 1) gives 90, (-1, 0) gives 180.
		return (float)Math.toDegrees(Math.atan2(y, x));
	}
}
