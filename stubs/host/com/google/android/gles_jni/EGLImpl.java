// Stand-in for the device's EGL (android-all's needs native code): one display with one ES 2.0 RGBA8888 config, contexts, pbuffer and window surfaces, per-thread current binding and error state.
package com.google.android.gles_jni;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final int EGL_RENDERABLE_TYPE = 0x3040;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private final EGLDisplayImpl display = new EGLDisplayImpl(1);
    private final EGLConfigImpl config = new EGLConfigImpl(1);
    private final Map<Integer, Integer> configAttribs = new HashMap<>();
    private int initCount = 0;
    private long nextHandle = 1;

    private final Set<EGLContext> contexts = new HashSet<>();
    private final Map<EGLContext, Thread> contextOwner = new HashMap<>();
    private final Map<EGLSurface, Object> surfaces = new HashMap<>();        // surface -> native window (or this for pbuffers)
    private final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> EGL_SUCCESS);
    private final ThreadLocal<EGLContext> currentContext = ThreadLocal.withInitial(() -> EGL_NO_CONTEXT);
    private final ThreadLocal<EGLSurface> currentSurface = ThreadLocal.withInitial(() -> EGL_NO_SURFACE);

    public EGLImpl() {
        configAttribs.put(EGL_RED_SIZE, 8);
        configAttribs.put(EGL_GREEN_SIZE, 8);
        configAttribs.put(EGL_BLUE_SIZE, 8);
        configAttribs.put(EGL_ALPHA_SIZE, 8);
        configAttribs.put(EGL_BUFFER_SIZE, 32);
        configAttribs.put(EGL_DEPTH_SIZE, 16);
        configAttribs.put(EGL_STENCIL_SIZE, 8);
        configAttribs.put(EGL_SAMPLES, 0);
        configAttribs.put(EGL_SAMPLE_BUFFERS, 0);
        configAttribs.put(EGL_CONFIG_ID, 1);
        configAttribs.put(EGL_SURFACE_TYPE, EGL_WINDOW_BIT | EGL_PBUFFER_BIT);
        configAttribs.put(EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT);
    }

    private boolean fail(int code) {
        error.set(code);
        return false;
    }

    private boolean ready(EGLDisplay dpy) {
        if (dpy != display) return fail(EGL_BAD_DISPLAY);
        if (initCount == 0) return fail(EGL_NOT_INITIALIZED);
        return true;
    }

    @Override
    public synchronized EGLDisplay eglGetDisplay(Object native_display) {
        return native_display == EGL_DEFAULT_DISPLAY ? display : EGL_NO_DISPLAY;
    }

    @Override
    public synchronized boolean eglInitialize(EGLDisplay dpy, int[] major_minor) {
        if (dpy != display) return fail(EGL_BAD_DISPLAY);
        ++initCount;
        if (major_minor != null) {
            major_minor[0] = 1;
            major_minor[1] = 4;
        }
        return true;
    }

    @Override
    public synchronized boolean eglTerminate(EGLDisplay dpy) {
        if (dpy != display) return fail(EGL_BAD_DISPLAY);
        if (initCount > 0) --initCount;
        return true;
    }

    @Override
    public int eglGetError() {
        int e = error.get();
        error.set(EGL_SUCCESS);
        return e;
    }

    private boolean matches(int[] attrib_list) {
        for (int i = 0; attrib_list != null && attrib_list[i] != EGL_NONE; i += 2) {
            int name = attrib_list[i], want = attrib_list[i + 1];
            Integer have = configAttribs.get(name);
            // Attributes configAttribs lacks, such as EGL_LEVEL, match any asked value, unlike
            // EGL, where each config holds a value for every attribute and is compared on it.
            if (have == null || want == EGL_DONT_CARE) continue;
            if (name == EGL_SURFACE_TYPE || name == EGL_RENDERABLE_TYPE) {
                if ((have & want) != want) return false;
            } else if (name == EGL_CONFIG_ID ? have != want : have < want) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized boolean eglChooseConfig(EGLDisplay dpy, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
        if (!ready(dpy)) return false;
        int n = matches(attrib_list) ? 1 : 0;
        if (configs != null) {
            n = Math.min(n, config_size);
            if (n > 0) configs[0] = config;
        }
        num_config[0] = n;
        return true;
    }

    @Override
    public synchronized boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig cfg, int attribute, int[] value) {
        if (!ready(dpy)) return false;
        if (cfg != config) return fail(EGL_BAD_CONFIG);
        Integer v = configAttribs.get(attribute);
        // Attributes missing from configAttribs fail with EGL_BAD_ATTRIBUTE, where EGL answers any
        // valid config attribute.
        if (v == null) return fail(EGL_BAD_ATTRIBUTE);
        value[0] = v;
        return true;
    }

    @Override
    public synchronized EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig cfg, EGLContext share_context, int[] attrib_list) {
        if (!ready(dpy)) return EGL_NO_CONTEXT;
        if (cfg != config) { fail(EGL_BAD_CONFIG); return EGL_NO_CONTEXT; }
        if (share_context != EGL_NO_CONTEXT && !contexts.contains(share_context)) { fail(EGL_BAD_CONTEXT); return EGL_NO_CONTEXT; }
        for (int i = 0; attrib_list != null && attrib_list[i] != EGL_NONE; i += 2) {
            if (attrib_list[i] == EGL_CONTEXT_CLIENT_VERSION && attrib_list[i + 1] != 2) { fail(EGL_BAD_MATCH); return EGL_NO_CONTEXT; }
        }
        EGLContext c = new EGLContextImpl(nextHandle++);
        contexts.add(c);
        return c;
    }

    @Override
    public synchronized boolean eglDestroyContext(EGLDisplay dpy, EGLContext context) {
        if (!ready(dpy)) return false;
        if (!contexts.remove(context)) return fail(EGL_BAD_CONTEXT);
        return true;
    }

    @Override
    public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig cfg, int[] attrib_list) {
        if (!ready(dpy)) return EGL_NO_SURFACE;
        if (cfg != config) { fail(EGL_BAD_CONFIG); return EGL_NO_SURFACE; }
        // attrib_list is ignored, so EGL_WIDTH and EGL_HEIGHT size nothing, unlike EGL.
        EGLSurface s = new EGLSurfaceImpl(nextHandle++);
        surfaces.put(s, this);
        return s;
    }

    @Override
    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig cfg, Object native_window, int[] attrib_list) {
        if (!ready(dpy)) return EGL_NO_SURFACE;
        if (cfg != config) { fail(EGL_BAD_CONFIG); return EGL_NO_SURFACE; }
        // Any non-null object passes as the window, unlike Android's EGLImpl, which takes only a
        // Surface, SurfaceView, SurfaceHolder or SurfaceTexture; attrib_list is ignored.
        if (native_window == null) { fail(EGL_BAD_NATIVE_WINDOW); return EGL_NO_SURFACE; }
        // A native window carries one EGL surface at a time.
        if (surfaces.containsValue(native_window)) { fail(EGL_BAD_ALLOC); return EGL_NO_SURFACE; }
        EGLSurface s = new EGLSurfaceImpl(nextHandle++);
        surfaces.put(s, native_window);
        return s;
    }

    @Override
    public synchronized boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        if (!ready(dpy)) return false;
        // Destroys even a current surface at once, as eglDestroyContext does for a current
        // context, where EGL waits until it stops being current.
        if (surfaces.remove(surface) == null) return fail(EGL_BAD_SURFACE);
        return true;
    }

    @Override
    public synchronized boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (!ready(dpy)) return false;
        if (context == EGL_NO_CONTEXT) {
            if (draw != EGL_NO_SURFACE || read != EGL_NO_SURFACE) return fail(EGL_BAD_MATCH);
        } else {
            if (!contexts.contains(context)) return fail(EGL_BAD_CONTEXT);
            // Unlike EGL, a draw or read surface that is current on another thread is not rejected
            // with EGL_BAD_ACCESS.
            if (!surfaces.containsKey(draw) || !surfaces.containsKey(read)) return fail(EGL_BAD_SURFACE);
            Thread owner = contextOwner.get(context);
            if (owner != null && owner != Thread.currentThread()) return fail(EGL_BAD_ACCESS);
        }
        contextOwner.remove(currentContext.get());
        if (context != EGL_NO_CONTEXT) contextOwner.put(context, Thread.currentThread());
        currentContext.set(context);
        currentSurface.set(draw);
        return true;
    }

    @Override
    public synchronized boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        if (!ready(dpy)) return false;
        if (!surfaces.containsKey(surface) || surface != currentSurface.get()) return fail(EGL_BAD_SURFACE);
        return true;
    }

    // Not called by the engine.
    @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw unsupported(); }
    /**
     * These throw UnsupportedOperationException where EGL would answer, for example with the
     * calling thread's current context.
     */
    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw unsupported(); }
    @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] num) { throw unsupported(); }
    @Override public EGLContext eglGetCurrentContext() { throw unsupported(); }
    @Override public EGLDisplay eglGetCurrentDisplay() { throw unsupported(); }
    @Override public EGLSurface eglGetCurrentSurface(int readdraw) { throw unsupported(); }
    @Override public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw unsupported(); }
    @Override public String eglQueryString(EGLDisplay d, int name) { throw unsupported(); }
    @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw unsupported(); }
    @Override public boolean eglReleaseThread() { throw unsupported(); }
    @Override public boolean eglWaitGL() { throw unsupported(); }
    @Override public boolean eglWaitNative(int engine, Object bindTarget) { throw unsupported(); }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not in the EGL stand-in");
    }
}
