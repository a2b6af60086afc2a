package valrarix._engine30;

import android.view.Surface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL helpers shared by the render view and the render thread.
 */
public final class EGLUtil {
    
    /**
     * Only static helpers; no instances.
     */
    private EGLUtil() {
    }
    
    /**
     * Pairs a native window surface and its size with the EGL window surface the render thread
     * creates for it. The view thread sets the size, the render thread reads it, so the fields are
     * volatile.
     */
    public static final class EGLSurfaceHolder {
        private volatile Surface surface;
        private volatile EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
        private volatile int width;
        private volatile int height;
        
        public EGLSurfaceHolder(Surface surface) {
            this.surface = surface;
        }
        
        /** The native window, or null once its EGL surface was destroyed. */
        public Surface getSurface() {
            return surface;
        }
        
        /** EGL_NO_SURFACE until the render thread has created the window surface. */
        public EGLSurface getEGLSurface() {
            return eglSurface;
        }
        
        public int getWidth() {
            return width;
        }
        
        public int getHeight() {
            return height;
        }
        
        void setSize(int width, int height) {
            // These are two separate volatile writes: a reader between them can see the new width
            // with the old height.
            this.width = width;
            this.height = height;
        }
        
        public void onEGLSurfaceCreated(EGLSurface eglSurface) {
            this.eglSurface = eglSurface;
        }
        
        /**
         * The EGL surface is destroyed only when the native window goes away, so the holder lets go
         * of both and can no longer be used for a new EGL surface.
         */
        public void onEGLSurfaceDestroyed() {
            // After this getSurface returns null, so a new native window needs a new holder.
            eglSurface = EGL10.EGL_NO_SURFACE;
            surface = null;
        }
        
        @Override public String toString() {
            // identityHashCode tells holders apart in logs even when their sizes match.
            return String.format("EGLSurfaceHolder@%x(%dx%d)", System.identityHashCode(this), width, height);
        }
    }
}
