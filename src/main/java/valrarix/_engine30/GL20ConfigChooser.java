package valrarix._engine30;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2.0 window config with 8 bits per colour channel and, when asked for, a depth
 * buffer of at least 16 bits (as GLSurfaceView.setEGLConfigChooser(boolean needDepth) does).
 */
public class GL20ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int COLOR_BITS = 8;
    private static final int DEPTH_BITS = 16;
    
    private final int depthSize;
    
    public GL20ConfigChooser(boolean needDepth) {
        // EGL_DEPTH_SIZE is a minimum, so 0 accepts configs with or without a depth buffer.
        depthSize = needDepth ? DEPTH_BITS : 0;
    }
    
    @Override public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] spec = {
            EGL10.EGL_RED_SIZE, COLOR_BITS,
            EGL10.EGL_GREEN_SIZE, COLOR_BITS,
            EGL10.EGL_BLUE_SIZE, COLOR_BITS,
            EGL10.EGL_DEPTH_SIZE, depthSize,
            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };
        
        int[] num = new int[1];
        // With a null array, eglChooseConfig only counts the matches into num[0]; no match at all
        // is an error rather than a null config.
        if (!egl.eglChooseConfig(display, spec, null, 0, num) || num[0] <= 0) {
            throw new IllegalArgumentException("No OpenGL ES 2.0 config matches");
        }
        EGLConfig[] configs = new EGLConfig[num[0]];
        // The second call fills configs and sets num[0] to how many were written.
        egl.eglChooseConfig(display, spec, configs, configs.length, num);
        
        // The list is sorted by deepest colour first; the first config with exactly 8 bits per
        // channel is preferred over deeper ones.
        for (int i = 0; i < num[0]; ++i) {
            if (attrib(egl, display, configs[i], EGL10.EGL_RED_SIZE) == COLOR_BITS
                    && attrib(egl, display, configs[i], EGL10.EGL_GREEN_SIZE) == COLOR_BITS
                    && attrib(egl, display, configs[i], EGL10.EGL_BLUE_SIZE) == COLOR_BITS) {
                return configs[i];
            }
        }
        // No config has exactly 8 bits per channel, so the first and deepest match is taken.
        return configs[0];
    }
    
    private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        // A failed query reads as 0, which never equals COLOR_BITS, so that config is passed over.
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
