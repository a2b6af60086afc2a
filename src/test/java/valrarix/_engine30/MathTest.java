/*
 * Checks Matrix4, Camera and Vector3 without Android, reading each matrix through the column-major
 * float buffer that is uploaded to GL. apply multiplies a matrix by a homogeneous point the way GL
 * does, and assertPoint divides by w before comparing within E. The tests cover multiplication
 * order with aliased operands, rotation about a centre and about a tilted axis, inversion in place
 * and refusal of a singular matrix, and the camera's view and perspective matrices. The last test
 * builds a particle facing matrix from a camera's view.
 */
package valrarix._engine30;

import static org.junit.Assert.*;

import org.junit.Test;

public class MathTest {
	private static final float E = 1e-4f;

	/** m * (x, y, z, 1), read back from the buffer GL uploads; returns x, y, z, w. */
	private static float[] apply(Matrix4 m, float x, float y, float z) {
		float[] r = new float[4];
		for (int row = 0; row < 4; row++) {
			// Element (row, col) sits at col * 4 + row, so indices 12..15 hold the translation
			// column; for a translation by (1,0,0), r[0] = x + 1.
			r[row] = m._mBuffer.get(row) * x + m._mBuffer.get(4 + row) * y + m._mBuffer.get(8 + row) * z + m._mBuffer.get(12 + row);
		}
		return r;
	}

	private static void assertPoint(float[] p, float x, float y, float z) {
		assertEquals(x, p[0] / p[3], E);
		assertEquals(y, p[1] / p[3], E);
		assertEquals(z, p[2] / p[3], E);
	}

	private static Matrix4 translation(float x, float y, float z) {
		Matrix4 m = new Matrix4();
		m.translate(x, y, z);
		return m;
	}

	@Test
	public void multiplyAppliesRightOperandFirstEvenWhenAliased() {
		Matrix4 r = new Matrix4();
		r.createRotation(90, 0, 0, 1);
		Matrix4 t = translation(1, 0, 0);
		Matrix4 rt = new Matrix4();
		Matrix4.matrixMultiply(rt, r, t);
		// rt = r * t applies t first: (1,0,0) moves to (2,0,0), and a 90 degree turn about z takes
		// it to (0,2,0). The other order would give (1,1,0).
		assertPoint(apply(rt, 1, 0, 0), 0, 2, 0);

		Matrix4 a = new Matrix4();
		a.set(r);
		// The result is aliased with the left operand here and with the right one below, and both
		// must give the same answer, so matrixMultiply cannot overwrite an input it is still
		// reading.
		Matrix4.matrixMultiply(a, a, t);
		assertPoint(apply(a, 1, 0, 0), 0, 2, 0);
		Matrix4.matrixMultiply(t, r, t);
		assertPoint(apply(t, 1, 0, 0), 0, 2, 0);
	}

	@Test
	public void quarterTurnAboutTextureCentreAsIsolatedRendererBuildsIt() {
		Matrix4 m = translation(-0.5f, -0.5f, 0);
		Matrix4 s = new Matrix4();
		s.createRotation(-90, 0, 0, 1);
		// Builds translate(0.5) * rotate(-90) * translate(-0.5), a clockwise quarter turn about
		// (0.5, 0.5). Corner (0,0) goes to (-0.5,-0.5), turns to (-0.5,0.5), then lands on (0,1).
		Matrix4.matrixMultiply(m, s, m);
		s.setIdentity();
		s.translate(0.5f, 0.5f, 0);
		Matrix4.matrixMultiply(m, s, m);
		assertPoint(apply(m, 0, 0, 0), 0, 1, 0);
		assertPoint(apply(m, 1, 0, 0), 0, 0, 0);
		assertPoint(apply(m, 0.5f, 0.5f, 0), 0.5f, 0.5f, 0);
		// rotation about a tilted axis keeps the axis
		s.createRotation(37, 1, 1, 1);
		// (2,2,2) lies on the axis (1,1,1), so any angle leaves it in place.
		assertPoint(apply(s, 2, 2, 2), 2, 2, 2);
	}

	@Test
	public void inverseUndoesMatrixInPlaceAndRefusesSingular() {
		Matrix4 m = new Matrix4();
		m.set(new float[] {2, 0, 1, 0,  0, 3, 0, 0,  1, 0, 1, 0,  4, -5, 6, 1});
		Matrix4 inv = new Matrix4();
		assertTrue(Matrix4.invert(inv, m));
		Matrix4 p = new Matrix4();
		Matrix4.matrixMultiply(p, m, inv);
		// m * inv must be the identity, so any point comes back unchanged.
		assertPoint(apply(p, 7, -8, 9), 7, -8, 9);
		assertTrue(Matrix4.invert(m, m));
		// Column 3 of m is (4,-5,6,1), so m sends the origin to (4,-5,6) and its in-place inverse
		// sends that point back to the origin.
		assertPoint(apply(m, 4, -5, 6), 0, 0, 0);

		Matrix4 flat = new Matrix4();
		flat.set(new float[] {1, 0, 0, 0,  0, 1, 0, 0,  0, 0, 0, 0,  0, 0, 0, 1});
		// The third column is all zero, so z is flattened, the determinant is 0 and invert returns
		// false.
		assertFalse(Matrix4.invert(inv, flat));
	}

	@Test
	public void cameraLooksAtTargetAndProjectsIntoClipSpace() {
		Camera c = new Camera(1);
		c.setAspectRatio(2);
		c.setPositionAndLook(0, -10, 0,  0, 0, 0,  0, 0, 1);
		c.setLensPerspective(60, 0.1f, 100);
		// From (0,-10,0) towards the origin the look direction is +y, which angleZ reports as 90
		// degrees.
		assertEquals(90, c.getDirection().angleZ(), E);
		assertEquals(10, Vector3.distanceBetween(c.getPosition(), new Vector3()), E);

		Matrix4 vp = new Matrix4();
		Matrix4.matrixMultiply(vp, c.getMatProjection(), c.getMatCamera());
		float[] centre = apply(vp, 0, 0, 0);
		// The origin is ahead of the camera and on its axis, so w is positive, x and y are 0, and
		// depth lies within -1..1.
		assertTrue(centre[3] > 0);
		assertEquals(0, centre[0], E);
		assertEquals(0, centre[1], E);
		assertTrue(Math.abs(centre[2] / centre[3]) < 1);
		// top edge of a 60 degree vertical view at distance 10, right edge twice as far out
		float half = 10 * (float)Math.tan(Math.toRadians(30));
		assertEquals(1, apply(vp, 0, 0, half)[1] / apply(vp, 0, 0, half)[3], E);
		assertEquals(1, apply(vp, 2 * half, 0, 0)[0] / apply(vp, 2 * half, 0, 0)[3], E);
		// y = -9.9 is 0.1 from the camera, on the near plane, so depth is -1. y = -20 lies behind
		// the camera, giving negative w. y = 200 is 210 away, beyond the far plane at 100, so
		// depth exceeds 1.
		assertEquals(-1, apply(vp, 0, -9.9f, 0)[2] / apply(vp, 0, -9.9f, 0)[3], E);
		assertTrue(apply(vp, 0, -20, 0)[3] < 0);
		float[] far = apply(vp, 0, 200, 0);
		assertTrue(far[2] / far[3] > 1);

		// a horizontal fov turned vertical puts the side edge at x = 1
		c.setLensPerspective(Camera.fovHorizontalToVertical(90, 2), 0.1f, 100);
		Matrix4.matrixMultiply(vp, c.getMatProjection(), c.getMatCamera());
		// A 90 degree horizontal view has a half width equal to the distance, so x = 10 at
		// distance 10 reaches the right edge.
		assertEquals(1, apply(vp, 10, 0, 0)[0] / apply(vp, 10, 0, 0)[3], E);
	}

	@Test
	public void particleFacingMatrixIsInverseViewRotation() {
		Camera c = new Camera(1);
		c.setPositionAndLook(3, -10, 2,  0, 0, 0,  0, 0, 1);
		Matrix4 f = new Matrix4();
		Vector3 t = new Vector3();
		f.set(c.getMatCamera());
		f.getTranslation(t);
		// The test expects f, after this translate and the inversion, to act as the inverse view
		// rotation and map view-space -z onto the world look direction.
		f.translate(-t.x, -t.y, -t.z);
		Matrix4.invert(f, f);
		// view space -Z (straight ahead) maps back to the world look direction
		Vector3 d = c.getDirection();
		assertPoint(apply(f, 0, 0, -1), d.x, d.y, d.z);
		Vector3 x = new Vector3(1, 0, 0);
		// x cross y gives +z, with the result written into the first operand.
		Vector3.crossProduct(x, x, new Vector3(0, 1, 0));
		assertEquals(1, x.z, E);
	}
}
