/*
 * Records selected GLES20 calls in a Robolectric shadow of GLES20 so tests can assert on them. It
 * extends the host GPU shadow. Draws, attribute pointers, buffer deletes, texture binds and
 * four-float uniforms are appended as short strings to the shared calls list in call order. 4x4
 * matrix uniforms are copied into matrices, keyed by uniform location. Both collections are static
 * and nothing here clears them, so a test clears them itself before the calls it checks, as
 * LargeImageTest does.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import valrarix.host.ShadowGLES20Gpu;

/** The GPU stand-in, also noting the draws, attribute arrays, buffer deletes, texture binds, colour and matrix uniforms tests look for. */
@Implements(GLES20.class)
public class GpuLog extends ShadowGLES20Gpu {
	/**
	 * Entries look like "draw 6", "tex 3" or "color 1.00 0.00 0.00 1.00", and the list is shared
	 * by every test in the JVM.
	 */
	static final List<String> calls = new ArrayList<>();
	static final java.util.Map<Integer, float[]> matrices = new java.util.HashMap<>();

	@Implementation
	protected static void glUniformMatrix4fv(int location, int count, boolean transpose, java.nio.FloatBuffer value) {
		float[] m = new float[16];
		// duplicate gives its own position, so reading 16 floats leaves the caller's buffer where
		// it was. count is not used, only the first matrix is kept, and a later upload to the same
		// location replaces it.
		value.duplicate().get(m);
		matrices.put(location, m);
	}

	@Implementation
	protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, java.nio.Buffer ptr) {
		calls.add("attrib " + size);
	}

	@Implementation
	protected static void glDrawElements(int mode, int count, int type, int offset) {
		calls.add("draw " + count);
	}

	@Implementation
	protected static void glDeleteBuffers(int n, int[] buffers, int offset) {
		for (int i = 0; i < n; i++) calls.add("delete " + buffers[offset + i]);
	}

	@Implementation
	protected static void glDeleteBuffers(int n, java.nio.IntBuffer buffers) {
		// Reads absolute indices starting at the buffer's position, so the caller's position does
		// not move.
		for (int i = 0; i < n; i++) calls.add("delete " + buffers.get(buffers.position() + i));
	}

	@Implementation
	protected static void glBindTexture(int target, int texture) {
		calls.add("tex " + texture);
	}

	@Implementation
	protected static void glUniform4f(int location, float x, float y, float z, float w) {
		// Locale.US keeps the decimal separator a dot whatever the default locale, so expected
		// strings match.
		calls.add(String.format(java.util.Locale.US, "color %.2f %.2f %.2f %.2f", x, y, z, w));
	}
}
