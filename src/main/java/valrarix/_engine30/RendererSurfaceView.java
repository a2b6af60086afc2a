package valrarix._engine30;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView whose window surfaces are drawn by a RendererThread driving the given renderer.
 * Each native surface is handed to the thread as an EGLUtil.EGLSurfaceHolder.
 */
public class RendererSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    
    /** Told the size of the render surface whenever it changes. */
    public interface RenderSizeListener {
        void onRenderSizeChanged(int width, int height);
    }
    
    private final RendererThread rendererThread;
    /**
     * Null from surfaceDestroyed until the next surfaceCreated or surfaceChanged.
     */
    private EGLUtil.EGLSurfaceHolder surfaceHolderEGL = null;
    private RenderSizeListener sizeListener = null;
    
    public RendererSurfaceView(Context context, BaseRenderer renderer) {
        super(context);
        rendererThread = new RendererThread(renderer);
        getHolder().addCallback(this);
    }
    
    public void setSizeListener(RenderSizeListener listener) {
        sizeListener = listener;
    }
    
    
    /****************************************************************
     * Life commands
     ****************************************************************/
    
    public void onCreate() {
        rendererThread.start();
    }
    
    public void onResume() {
        rendererThread.onResume();
    }
    
    public void onPause() {
        rendererThread.onPause();
    }
    
    /** Finishes the render thread; returns once it has released its GL resources. */
    public void onDestroy() {
        rendererThread.finish();
    }
    
    
    /****************************************************************
     * SurfaceHolder.Callback
     ****************************************************************/
    
    @Override public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolderEGL = new EGLUtil.EGLSurfaceHolder(holder.getSurface());
    }
    
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // If surfaceCreated did not run for this surface, a holder is built here so the size
        // always has somewhere to go.
        if (surfaceHolderEGL == null) {
            surfaceHolderEGL = new EGLUtil.EGLSurfaceHolder(holder.getSurface());
        }
        // The size is set before the holder reaches the render thread, so the thread never sees
        // the surface with its old size.
        surfaceHolderEGL.setSize(width, height);
        rendererThread.onSurfaceCurrent(surfaceHolderEGL);
        
        // The listener hears of the change only after the render thread has been given the resized
        // surface.
        if (sizeListener != null) {
            sizeListener.onRenderSizeChanged(width, height);
        }
    }
    
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if (surfaceHolderEGL != null) {
            // Returns after the EGL surface is gone, before the native window is released.
            rendererThread.onSurfaceDestroyed(surfaceHolderEGL);
            // Dropped so that the next surface gets its own holder rather than this stale one.
            surfaceHolderEGL = null;
        }
    }
}
