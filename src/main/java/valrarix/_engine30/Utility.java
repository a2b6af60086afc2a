package valrarix._engine30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class Utility {
	/** A direct buffer in native byte order, as GL reads client memory. */
	public static FloatBuffer newFloatBuffer(int count) {
		// Four bytes per value; count must be small enough that count * 4 fits in an int.
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public static IntBuffer newIntBuffer(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
	}

	public static void logD(String message) {
		SysLog.writeD(message);
	}

	/** The stack of the caller, its own frame first. */
	public static StackTraceElement[] getStackTrace() {
		final StackTraceElement[] trace = new Throwable().getStackTrace();
		// Index 0 is this method's own frame, so it is skipped.
		return Arrays.copyOfRange(trace, 1, trace.length);
	}

	/** A raw touch x in pixels to screen space: -1 at the left edge, +1 at the right. */
	public static float normalizeTouchX(float rawX, int width) {
		// Example: width 800, rawX 200 gives 0.25 * 2 - 1 = -0.5.
		return rawX / width * 2.0f - 1.0f;
	}

	/** A raw touch y in pixels (down from the top) to screen space: +1 at the top edge, -1 at the bottom. */
	public static float normalizeTouchY(float rawY, int height) {
		// Example: height 600, rawY 150 gives 1 - 0.5 = 0.5.
		return 1.0f - rawY / height * 2.0f;
	}
}
