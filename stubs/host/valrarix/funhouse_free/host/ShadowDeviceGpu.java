// Stand-in for the GPU (the shadow of GLES20 in valrarix.host) that also notes, per frame, each draw: program, texture and index count.
package valrarix.funhouse_free.host;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valrarix.host.ShadowGLES20Gpu;

@Implements(GLES20.class)
public class ShadowDeviceGpu extends ShadowGLES20Gpu {
    /** One draw call: the program in use, the texture bound last (and whether it is the camera's external one), the indices drawn. */
    public static final class Draw {
        public final int program, texture, indices;
        public final boolean external;
        Draw(int program, int texture, boolean external, int indices) {
            this.program = program; this.texture = texture; this.external = external; this.indices = indices;
        }
        @Override public String toString() {
            return "program " + program + (external ? ", camera texture " : ", texture ") + texture + ", " + indices + " indices";
        }
    }

    private static int program, texture, frames;
    private static boolean external;
    private static List<Draw> drawing = new ArrayList<>();
    private static List<Draw> drawn = Collections.emptyList();

    @Resetter
    public static synchronized void reset() {
        ShadowGLES20Gpu.reset();
        program = texture = frames = 0;
        external = false;
        drawing = new ArrayList<>();
        drawn = Collections.emptyList();
    }

    /** Frames begun so far (each begins with a colour clear). */
    public static synchronized int frames() { return frames; }

    /** The draws of the last finished frame. */
    public static synchronized List<Draw> lastFrame() { return drawn; }

    @Implementation
    protected static synchronized void glClear(int mask) {
        ShadowGLES20Gpu.glClear(mask);
        if ((mask & GLES20.GL_COLOR_BUFFER_BIT) != 0) {
            drawn = Collections.unmodifiableList(drawing);
            drawing = new ArrayList<>();
            frames++;
        }
    }

    @Implementation
    protected static synchronized void glUseProgram(int p) { program = p; }

    @Implementation
    protected static synchronized void glBindTexture(int target, int t) {
        // One texture is kept for all units and targets, so a bind on another unit replaces it. GL
        // keeps a binding per unit and target.
        texture = t;
        external = target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Implementation
    protected static synchronized void glDrawElements(int mode, int count, int type, int offset) {
        drawing.add(new Draw(program, texture, external, count));
    }

    @Implementation
    protected static synchronized void glDrawElements(int mode, int count, int type, java.nio.Buffer indices) {
        drawing.add(new Draw(program, texture, external, count));
    }
}
