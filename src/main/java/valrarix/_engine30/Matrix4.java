package valrarix._engine30;

import java.nio.FloatBuffer;

/**
 * A 4x4 float matrix for column vectors (p' = M * p), stored column-major as GL reads it:
 * element (row, col) is at index col*4 + row, so the translation is at 12, 13, 14. _mBuffer
 * always holds the same 16 values, ready for glUniformMatrix4fv.
 */
public class Matrix4 {
	private final float[] _m = new float[16];
	/**
	 * Every mutator ends with sync(), which copies _m into this buffer and rewinds it to position
	 * 0 for GL.
	 */
	public final FloatBuffer _mBuffer = Utility.newFloatBuffer(16);

	public Matrix4() {
		setIdentity();
	}

	private void sync() {
		_mBuffer.position(0);
		_mBuffer.put(_m);
		_mBuffer.position(0);
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			// The diagonal sits at indices 0, 5, 10 and 15.
			_m[i] = (i % 5 == 0) ? 1 : 0;
		}
		sync();
	}

	public void set(Matrix4 src) {
		System.arraycopy(src._m, 0, _m, 0, 16);
		sync();
	}

	/** Copies 16 column-major values, e.g. a SurfaceTexture transform. */
	public void set(float[] src) {
		System.arraycopy(src, 0, _m, 0, 16);
		sync();
	}

	/** Moves the result of this matrix by (x, y, z): this = T(x, y, z) * this. */
	public void translate(float x, float y, float z) {
		for (int c = 0; c < 16; c += 4) {
			// w is row 3 of column c; for an affine matrix it is 0 in the first three columns and
			// 1 in the last, so only the translation entries change.
			final float w = _m[c+3];
			_m[c] += x * w;
			_m[c+1] += y * w;
			_m[c+2] += z * w;
		}
		sync();
	}

	/** Sets this to a rotation of angle degrees about the axis (x, y, z), counter-clockwise looking down the axis. */
	public void createRotation(float angle, float x, float y, float z) {
		// The axis need not be unit length, but must not be zero, as len 0 divides into NaN.
		// Example: 90 degrees about (0, 0, 1) maps (1, 0, 0) to (0, 1, 0).
		final float len = (float)Math.sqrt(x*x + y*y + z*z);
		x /= len;
		y /= len;
		z /= len;
		final double rad = Math.toRadians(angle);
		final float c = (float)Math.cos(rad);
		final float s = (float)Math.sin(rad);
		final float t = 1 - c;
		_m[0] = t*x*x + c;   _m[4] = t*x*y - s*z; _m[8] = t*x*z + s*y;  _m[12] = 0;
		_m[1] = t*x*y + s*z; _m[5] = t*y*y + c;   _m[9] = t*y*z - s*x;  _m[13] = 0;
		_m[2] = t*x*z - s*y; _m[6] = t*y*z + s*x; _m[10] = t*z*z + c;   _m[14] = 0;
		_m[3] = 0;           _m[7] = 0;           _m[11] = 0;           _m[15] = 1;
		sync();
	}

	public void getTranslation(Vector3 dest) {
		dest.set(_m[12], _m[13], _m[14]);
	}

	/** dest = a * b (b applied first); dest may be a or b. */
	public static void matrixMultiply(Matrix4 dest, Matrix4 a, Matrix4 b) {
		// Results go to a temporary first, so dest may be a or b.
		final float[] r = new float[16];
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += a._m[k*4 + row] * b._m[col*4 + k];
				}
				r[col*4 + row] = sum;
			}
		}
		dest.set(r);
	}

	/** dest = inverse of src; dest may be src. Returns false and leaves dest as it was when src is singular. */
	public static boolean invert(Matrix4 dest, Matrix4 src) {
		final float[] m = src._m;
		final float[] inv = new float[16];
		inv[0] = m[5]*m[10]*m[15] - m[5]*m[11]*m[14] - m[9]*m[6]*m[15] + m[9]*m[7]*m[14] + m[13]*m[6]*m[11] - m[13]*m[7]*m[10];
		inv[4] = -m[4]*m[10]*m[15] + m[4]*m[11]*m[14] + m[8]*m[6]*m[15] - m[8]*m[7]*m[14] - m[12]*m[6]*m[11] + m[12]*m[7]*m[10];
		inv[8] = m[4]*m[9]*m[15] - m[4]*m[11]*m[13] - m[8]*m[5]*m[15] + m[8]*m[7]*m[13] + m[12]*m[5]*m[11] - m[12]*m[7]*m[9];
		inv[12] = -m[4]*m[9]*m[14] + m[4]*m[10]*m[13] + m[8]*m[5]*m[14] - m[8]*m[6]*m[13] - m[12]*m[5]*m[10] + m[12]*m[6]*m[9];
		inv[1] = -m[1]*m[10]*m[15] + m[1]*m[11]*m[14] + m[9]*m[2]*m[15] - m[9]*m[3]*m[14] - m[13]*m[2]*m[11] + m[13]*m[3]*m[10];
		inv[5] = m[0]*m[10]*m[15] - m[0]*m[11]*m[14] - m[8]*m[2]*m[15] + m[8]*m[3]*m[14] + m[12]*m[2]*m[11] - m[12]*m[3]*m[10];
		inv[9] = -m[0]*m[9]*m[15] + m[0]*m[11]*m[13] + m[8]*m[1]*m[15] - m[8]*m[3]*m[13] - m[12]*m[1]*m[11] + m[12]*m[3]*m[9];
		inv[13] = m[0]*m[9]*m[14] - m[0]*m[10]*m[13] - m[8]*m[1]*m[14] + m[8]*m[2]*m[13] + m[12]*m[1]*m[10] - m[12]*m[2]*m[9];
		inv[2] = m[1]*m[6]*m[15] - m[1]*m[7]*m[14] - m[5]*m[2]*m[15] + m[5]*m[3]*m[14] + m[13]*m[2]*m[7] - m[13]*m[3]*m[6];
		inv[6] = -m[0]*m[6]*m[15] + m[0]*m[7]*m[14] + m[4]*m[2]*m[15] - m[4]*m[3]*m[14] - m[12]*m[2]*m[7] + m[12]*m[3]*m[6];
		inv[10] = m[0]*m[5]*m[15] - m[0]*m[7]*m[13] - m[4]*m[1]*m[15] + m[4]*m[3]*m[13] + m[12]*m[1]*m[7] - m[12]*m[3]*m[5];
		inv[14] = -m[0]*m[5]*m[14] + m[0]*m[6]*m[13] + m[4]*m[1]*m[14] - m[4]*m[2]*m[13] - m[12]*m[1]*m[6] + m[12]*m[2]*m[5];
		inv[3] = -m[1]*m[6]*m[11] + m[1]*m[7]*m[10] + m[5]*m[2]*m[11] - m[5]*m[3]*m[10] - m[9]*m[2]*m[7] + m[9]*m[3]*m[6];
		inv[7] = m[0]*m[6]*m[11] - m[0]*m[7]*m[10] - m[4]*m[2]*m[11] + m[4]*m[3]*m[10] + m[8]*m[2]*m[7] - m[8]*m[3]*m[6];
		inv[11] = -m[0]*m[5]*m[11] + m[0]*m[7]*m[9] + m[4]*m[1]*m[11] - m[4]*m[3]*m[9] - m[8]*m[1]*m[7] + m[8]*m[3]*m[5];
		inv[15] = m[0]*m[5]*m[10] - m[0]*m[6]*m[9] - m[4]*m[1]*m[10] + m[4]*m[2]*m[9] + m[8]*m[1]*m[6] - m[8]*m[2]*m[5];
		// Expansion along the first column; only an exact zero is rejected, so nearly singular
		// matrices give very large entries.
		final float det = m[0]*inv[0] + m[1]*inv[4] + m[2]*inv[8] + m[3]*inv[12];
		if (det == 0) {
			return false;
		}
		for (int i = 0; i < 16; i++) {
			inv[i] /= det;
		}
		// src has been read in full before dest is written, which is what lets dest be src.
		dest.set(inv);
		return true;
	}
}
