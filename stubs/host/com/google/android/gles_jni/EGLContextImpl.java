// Stand-in for the device's EGL context handle (android-all's builds a native GLImpl); replaces it on the test classpath.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        // Android's class returns a GL object here; this throws.
        throw new UnsupportedOperationException("no GL10 binding in the EGL stand-in");
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
