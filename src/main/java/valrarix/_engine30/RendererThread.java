package valrarix._engine30;

import android.opengl.GLSurfaceView;

import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/*
 * Render thread that owns the EGL contexts, binds the current window surface and drives the renderer.
 */
public final class RendererThread extends Thread {
    private final static EGL10 egl = (EGL10) EGLContext.getEGL();
    private final static EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    
    private final static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private final static int EGL_OPENGL_ES2_BIT = 4;
    private final static int eglContextAttribs[] = {
        EGL_CONTEXT_CLIENT_VERSION, 2,
        EGL10.EGL_NONE,
    };
    
    private final BaseRenderer renderer;
    
    private boolean paused;
    private boolean finished;
    private final Object pauseLock = new Object();
    
    private final Object eglLock = new Object();
    private EGLConfig eglConfig;                                          // Surface format specifier
    private EGLContext eglContext;                                        // Valid/chosen context (if any)
    private EGLContext eglContextCurrent;                                 // Context bound to THIS thread
    private EGLContext eglContextPreviousValid;                           // Last context bound to THIS thread that "needs" to initialize gl
    private EGLContext eglContextRoot;                                    // Offscreen root context the other contexts share with
    private EGLUtil.EGLSurfaceHolder eglSurfaceHolder;                    // Holder of the surface in use
    private final AtomicReference<EGLUtil.EGLSurfaceHolder> eglSurfaceHolderPending;
    private EGLSurface eglSurfaceCurrent;                                 // Surface bound to THIS thread
    
    // When set, GL is enumerated on an offscreen surface before the config is chosen.
    public static boolean enumerateEarly = false;
    
    
    /****************************************************************
     * Initialization
     ****************************************************************/
    
    public RendererThread(BaseRenderer renderer) {
        super(RendererThread.class.getName());
        
        this.paused = true ;
        this.finished = false;
        
        this.eglContext = egl.EGL_NO_CONTEXT;
        this.eglContextCurrent = egl.EGL_NO_CONTEXT;
        this.eglContextPreviousValid = egl.EGL_NO_CONTEXT;
        this.eglContextRoot = egl.EGL_NO_CONTEXT;
        this.eglSurfaceHolderPending = new AtomicReference<EGLUtil.EGLSurfaceHolder>();
        this.eglSurfaceCurrent = egl.EGL_NO_SURFACE;
        
        this.renderer = renderer;
    }
    
    
    /****************************************************************
     * Manual life commands
     ****************************************************************/
    
    public void onPause() {
        Utility.logD("RendererThread.onPause()");
        synchronized (pauseLock) {
            paused = true;
        }
    }
    
    public void onResume() {
        Utility.logD("RendererThread.onResume()");
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }
    
    
    /****************************************************************
     * OS life commands
     ****************************************************************/
    
    public void onSurfaceDestroyed(EGLUtil.EGLSurfaceHolder surfaceHolderEGL) {
        boolean wasRunning;
        
        Utility.logD(String.format("RendererThread.onSurfaceDestroyed( %s, %s )", surfaceHolderEGL.toString(), surfaceHolderEGL == eglSurfaceHolder ? "current" : "not current"));
        
        // Only the surface in use needs the render loop held off. This check only decides the
        // pause; the holder in use is cleared by the check under eglLock below.
        wasRunning = false;
        if (surfaceHolderEGL == eglSurfaceHolder) {
            
            // Pause rendering while the current surface is torn down.
            wasRunning = paused == false;
            onPause();
        }
        
        // Destroy ASAP. eglLock keeps this destruction from interleaving with a frame being drawn
        // or swapped, and with the render thread adopting the holder. A holder still pending is
        // dropped, so it is not adopted again once destroyed.
        synchronized (eglLock) {
            eglSurfaceHolderPending.compareAndSet(surfaceHolderEGL, null);
            if (surfaceHolderEGL == eglSurfaceHolder) {
                eglSurfaceHolder = null;
            }
            egl.eglDestroySurface(eglDisplay, surfaceHolderEGL.getEGLSurface());
            checkEGL();
        }
        
        if( wasRunning ) {
            onResume();
        }
        
        // The holder is notified only after its EGL surface has been destroyed.
        surfaceHolderEGL.onEGLSurfaceDestroyed();
    }
    
    public void onSurfaceCurrent(EGLUtil.EGLSurfaceHolder surfaceHolderEGL) {
        Utility.logD(String.format("BaseRenderer.onSurfaceCurrent( %s )", surfaceHolderEGL.toString()));
        
        // Make pending immediately.  The render loop picks it up on its next iteration.
        eglSurfaceHolderPending.set(surfaceHolderEGL);
    }
    
    
    /****************************************************************
     * Main thread
     ****************************************************************/
    
    @Override public void run() {
        int t;
        
        if (egl == null) {
            throw new RuntimeException("Invalid EGL handle");
        }
        else if (eglDisplay == null || egl.EGL_NO_DISPLAY == eglDisplay ) {
            throw new RuntimeException("Invalid EGL display");
        }
        
        
        int version[] = new int[2];
        egl.eglInitialize(eglDisplay, version);
        checkEGL();
        
        
        // A 2x2 pbuffer is enough for a current context when no window is available: for early
        // enumeration and for destruction at shutdown.
        int[] eglSurfaceAttribsOffscreen = {
            EGL10.EGL_WIDTH  , 2,
            EGL10.EGL_HEIGHT , 2,
            EGL10.EGL_NONE
        };
        int[] eglConfigPBufferSpec = {
            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };
        
        int[] numConfigs = new int[1];
        EGLConfig eglConfigOffscreen;
        
        // First call only counts the matching configs. The second call fills an array of that
        // size. If no config matches, configs[0] throws.
        egl.eglChooseConfig(eglDisplay, eglConfigPBufferSpec, null, 0, numConfigs);
        checkEGL();
        
        t = numConfigs[0];
        EGLConfig[] configs = new EGLConfig[t];
        egl.eglChooseConfig(eglDisplay, eglConfigPBufferSpec, configs, t, numConfigs);
        checkEGL();
        
        eglConfigOffscreen = configs[0];
        
        // The root context is never bound to a window. It only exists so that every window context
        // created later can share with it.
        eglContextRoot = egl.eglCreateContext(eglDisplay, eglConfigOffscreen, egl.EGL_NO_CONTEXT, eglContextAttribs);
        checkEGL();
        
        // Enumerate GL on a temporary pbuffer bound to the root context.
        if (enumerateEarly) {
            EGLSurface eglRootSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfigOffscreen, eglSurfaceAttribsOffscreen);
            checkEGL();
            
            boolean bound = egl.eglMakeCurrent(eglDisplay, eglRootSurface, eglRootSurface, eglContextRoot);
            checkEGL();
            
            if (bound) {
                GL20.gl.enumerate();
            }
            
            egl.eglMakeCurrent(eglDisplay, egl.EGL_NO_SURFACE, egl.EGL_NO_SURFACE, egl.EGL_NO_CONTEXT);
            egl.eglDestroySurface(eglDisplay, eglRootSurface);
        }
        
        GLSurfaceView.EGLConfigChooser con = renderer.getConfigChooser(); 
        // The window config is chosen after any early enumeration, so the chooser can use the
        // enumerated GL capabilities.
        eglConfig = con.chooseConfig(egl, eglDisplay);
        checkEGL();
        
        
        long framePrevNS = 0;
        while(finished == false) {
            int framesRequested = 0;
            
            // Synchronize on user-requested pause
            synchronized (pauseLock) {
                // Loops so that a spurious wakeup or an interrupt keeps the thread paused.
                // renderer.onPause() runs again on each such wakeup.
                while (paused) {
                    renderer.onPause();
                    
                    try {
                        Utility.logD("RendererThread - Pausing");
                        pauseLock.wait();
                        
                    } catch (InterruptedException e) {
                    
                    }
                    
                    if( paused == false ) {
                        Utility.logD("RendererThread - Resuming");
                        renderer.onResume();
                        // A resume forces one frame immediately, regardless of frame timing.
                        ++framesRequested;
                    }
                }
            }
            
            // Synchronize on OS-query access
            synchronized (eglLock) {
                updateContext();
                updateSurface();
                updateBinding();
                
                // Frames are drawn only with a bound window surface. The finished check stops
                // drawing as soon as finish() is called.
                if( EGL10.EGL_NO_SURFACE != eglSurfaceCurrent && !finished && eglSurfaceHolder != null ) {
                    // Minimum frame period in nanoseconds. Example: a maximum of 60 Hz gives 1/60
                    // * 1e9 = about 16,666,666 ns. A maximum of zero sets no limit: the period is
                    // zero, so a frame is drawn on every loop and the thread never sleeps.
                    float rfMax = renderer.getRenderFrequencyMax();
                    long rfNS = rfMax > 0 ? (long)(1.0f / rfMax * 1e9) : 0;
                    
                    // A timed frame is only requested once a full period has passed since the last
                    // one started. A resume adds one extra frame, so at most two frames are drawn
                    // back to back.
                    if( System.nanoTime() - framePrevNS >= rfNS ) {
                        ++framesRequested;
                    }
                    
                    boolean paintSuccess;
                    while(framesRequested > 0) {
                        framePrevNS = System.nanoTime();
                        
                        int w = eglSurfaceHolder.getWidth();
                        int h = eglSurfaceHolder.getHeight();
                        
                        // Propagate size changes before drawing
                        if (renderer.surfaceWidth() != w || renderer.surfaceHeight() != h) {
                            renderer.onSurfaceChanged(w, h);
                        }
                        
                        renderer.onDrawFrame();
                        GL20.checkGLError();
                        
                        // If the surface changed during the draw callback, don't bother sending any bound draws and let
                        // the updateSurface() run on the next iteration.
                        EGLUtil.EGLSurfaceHolder desired = eglSurfaceHolderPending.get();
                        // Identity comparison: onSurfaceCurrent() may have swapped the pending
                        // holder from another thread while the frame was drawn. Swapping now would
                        // present to a surface that is no longer wanted.
                        if( desired != eglSurfaceHolder ) {
                            Utility.logD("RendererThread frame aborted! (surface changed)");
                            break;
                        }
                        
                        paintSuccess = egl.eglSwapBuffers(eglDisplay, eglSurfaceCurrent);
                        t = checkEGL();
                        
                        // After a lost context, it is destroyed (EGL frees it once it is no longer
                        // current) and both handles are reset so that updateContext() creates a
                        // fresh context on the next loop. Because it differs from
                        // eglContextPreviousValid, updateBinding() then reruns
                        // onContextChangedInternal().
                        if( paintSuccess == false && EGL11.EGL_CONTEXT_LOST == t ) {
                            SysLog.writeD("RendererThread - EGL_CONTEXT_LOST");
                            egl.eglDestroyContext(eglDisplay, eglContext);
                            eglContext = egl.EGL_NO_CONTEXT;
                            eglContextCurrent = egl.EGL_NO_CONTEXT;
                            
                        }
                        
                        --framesRequested;
                        if( framesRequested == 0 ) {
                            long sleepNS = rfNS - (System.nanoTime() - framePrevNS);
                            // Round to whole milliseconds for sleep(); the 0.5 bias rounds down,
                            // so the thread wakes slightly early rather than late. Example: 16.67
                            // ms remaining gives 16 ms.
                            t = (int)((sleepNS * 0.000001) - 0.5);
                            
                            if( t > 0 ) {
                                try {
                                    sleep(t);
                                } catch(InterruptedException e) {}
                            }
                        }
                    }
                }
            }
        }
        
        // Destroy after usage
        if( egl.EGL_NO_CONTEXT != eglContext ) {
            // Without a current surface, bind a temporary pbuffer so the renderer can release its resources.
            if( egl.EGL_NO_SURFACE == eglSurfaceCurrent ) {
                eglSurfaceCurrent = egl.eglCreatePbufferSurface(eglDisplay, eglConfigOffscreen, eglSurfaceAttribsOffscreen);
                checkEGL();
                
                egl.eglMakeCurrent(eglDisplay, eglSurfaceCurrent, eglSurfaceCurrent , eglContextRoot);
                checkEGL();
            }
            
            renderer.onDestroy();
            
            egl.eglMakeCurrent(eglDisplay, egl.EGL_NO_SURFACE, egl.EGL_NO_SURFACE, egl.EGL_NO_CONTEXT);
            checkEGL();
            
            // This destroys either the temporary pbuffer or the window surface that was still
            // current.
            egl.eglDestroySurface(eglDisplay, eglSurfaceCurrent);
            checkEGL();
        }
        
        egl.eglMakeCurrent(eglDisplay, egl.EGL_NO_SURFACE, egl.EGL_NO_SURFACE, egl.EGL_NO_CONTEXT);
        checkEGL();
        
        //===============
        
        egl.eglDestroyContext(eglDisplay, eglContext);
        checkEGL();
        
        egl.eglDestroyContext(eglDisplay, eglContextRoot);
        checkEGL();
        
        //===============
        
        egl.eglTerminate(eglDisplay);
        checkEGL();
    }
    
    public void finish() {
        // Wait for run to finish so that nothing is attached to this context
        Utility.logD("RendererThread.finish() - begin");
        // finished is read by the render thread without a lock. The onResume() call below wakes a
        // paused loop so that it can see the flag and exit.
        finished = true;
        
        onResume();
        
        try {
            // Blocks the caller until run() has released and destroyed all EGL objects.
            join();
        } catch(InterruptedException e) {}
        
        Utility.logD("RendererThread.finish() - end");
    }
    
    
    private void updateContext() {
        // Context, shared with the root context
        if (egl.EGL_NO_CONTEXT == eglContext && finished == false) {
            // New contexts share objects with the root context, so resources outlive a lost or
            // recreated window context. Creation is retried on every loop until it succeeds.
            EGLContext test = egl.eglCreateContext(eglDisplay, eglConfig, eglContextRoot, eglContextAttribs);
            int err = checkEGL();
            
            if( egl.EGL_NO_CONTEXT != test && null != test && egl.EGL_SUCCESS == err ) {
                Utility.logD("RendererThread.updateContext() - created context");
                eglContext = test;
            }
        }
    }
    
    private void updateSurface() {
        // Surface
        EGLUtil.EGLSurfaceHolder surfaceHolder;
        surfaceHolder = eglSurfaceHolderPending.get();
        
        // Holders without a native surface, or with a zero width or height, are ignored and stay
        // pending until they become usable.
        if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getWidth() > 0 && surfaceHolder.getHeight() > 0) {
            if (egl.EGL_NO_SURFACE != surfaceHolder.getEGLSurface()) {
                // Compares the holders, so that a new holder wrapping the same surface is adopted
                // too, as the draw loop expects the pending holder to be the one in use.
                if ( eglSurfaceHolder != surfaceHolder ) {
                    Utility.logD( "RendererThread.updateSurface() - using existing " + surfaceHolder.toString() );
                    eglSurfaceHolder = surfaceHolder;
                    eglSurfaceHolderPending.set(surfaceHolder);
                }
            } else if (!finished) {
                // No window surface is created after finish() has been requested, so nothing new
                // is left to destroy during shutdown.
                EGLSurface test = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceHolder.getSurface(), null);
                int err = checkEGL();
                
                if (egl.EGL_NO_SURFACE != test && null != test && egl.EGL_SUCCESS == err ) {
                    Utility.logD("RendererThread.updateSurface() - created surface");
                    surfaceHolder.onEGLSurfaceCreated(test);
                    eglSurfaceHolder = surfaceHolder;
                    eglSurfaceHolderPending.set(surfaceHolder);
                }
            }
        }
    }
    
    private void updateBinding() {
        EGLSurface bindSurface;
        if( eglSurfaceHolder != null ) {
            bindSurface = eglSurfaceHolder.getEGLSurface();
        } else {
            bindSurface = egl.EGL_NO_SURFACE;
        }
        
        boolean valid = true;
        
        if( egl.EGL_NO_CONTEXT == eglContext ) {
            valid = false;
        }
        if( egl.EGL_NO_SURFACE == bindSurface ) {
            valid = false;
        }
        
        EGLContext bindContext;
        
        if (valid) {
            bindContext = eglContext;
        } else {
            bindContext = egl.EGL_NO_CONTEXT;
        }
        
        // When either the context or the surface is missing, both are unbound together, so a
        // context is never current without a surface.
        if (!valid) {
            bindSurface = egl.EGL_NO_SURFACE;
        }
        
        // eglMakeCurrent is only called when the target pair differs from what is already bound to
        // this thread.
        boolean bind = bindContext != eglContextCurrent;
        bind |= bindSurface != eglSurfaceCurrent;
        if (bind) {
            // Unbinding: GL state is reset and flushed before the context is released, while it is
            // still current.
            if (egl.EGL_NO_CONTEXT == bindContext) {
                GL20.resetState();
                GL20.gl.glFinish();
            }
            
            boolean success = egl.eglMakeCurrent(eglDisplay, bindSurface, bindSurface, bindContext);
            checkEGL();
            
            if (success) {
                Utility.logD("RendererThread.updateBinding() - bound " + (bindSurface == egl.EGL_NO_SURFACE ? "EGL_NO_SURFACE" : "a context and surface"));
                
                if (egl.EGL_NO_CONTEXT != bindContext) {
                    eglContextCurrent = bindContext;
                    eglSurfaceCurrent = bindSurface;
                    
                    // The renderer's GL state setup only runs when a different context becomes
                    // current. Rebinding the same context to a new surface only goes through the
                    // size check in the draw loop.
                    if (eglContextCurrent != eglContextPreviousValid) {
                        GL20.resetState();
                        GL20.gl.glFinish();
                        // onSurfaceChanged() precedes onContextChangedInternal(), so the renderer
                        // knows the size before rebuilding its context resources. eglSurfaceHolder
                        // is non-null here because valid required a bound surface.
                        renderer.onSurfaceChanged(eglSurfaceHolder.getWidth(), eglSurfaceHolder.getHeight());
                        
                        Utility.logD("RendererThread - onContextChanged() called");
                        renderer.onContextChangedInternal();
                        Utility.logD("RendererThread - onContextChanged() finished");
                        
                        eglContextPreviousValid = eglContextCurrent;
                    }
                    
                } else {
                    eglContextCurrent = bindContext;
                    eglSurfaceCurrent = bindSurface;
                }
            }
        }
    }
    
    /**
     * Returns the EGL error code so callers can branch on it, for example on EGL_CONTEXT_LOST. The
     * error is logged with the caller's stack, skipping the first frame.
     */
    private static int checkEGL() {
        int err = egl.eglGetError();
        
        if (egl.EGL_SUCCESS != err) {
            SysLog.writeD(String.format("EGL error 0x%x at:", err));
            
            StackTraceElement trace[] = Utility.getStackTrace();
            
            for (int i = 1; i < trace.length; ++i) {
                StackTraceElement t = trace[i];
                String s =
                    String.format(
                        "    %s.%s()   (%s: %d)", 
                        t.getClassName(),
                        t.getMethodName(),
                        t.getFileName(),
                        t.getLineNumber());
                SysLog.writeD(s);
            }
        }
        
        return err;
    }
    
}
