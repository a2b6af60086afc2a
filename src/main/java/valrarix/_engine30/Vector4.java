package valrarix._engine30;

/** Four floats, e.g. an RGBA color (x, y, z = red, green, blue; a = alpha). */
public class Vector4 {
	/**
	 * The fourth component is named a, not w.
	 */
	public float x, y, z, a;

	public Vector4(float x, float y, float z, float a) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.a = a;
	}
}
