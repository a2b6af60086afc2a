package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base of the renderers a RendererThread drives. All methods except the constructor and
 * setPreview run on the render thread with the renderer's GL context current.
 */
public abstract class BaseRenderer {
    private static final float RENDER_FREQUENCY_MAX = 60.0f;
    
    protected final Context context;
    protected RenderManager rm;
    
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private GLSurfaceView.EGLConfigChooser configChooser = null;
    protected boolean isPreview = false;
    
    /**
     * Reads AppContext, so setContext must have run first. This RenderManager is replaced by
     * onContextChangedInternal.
     */
    public BaseRenderer() {
        context = AppContext.getContext();
        rm = new RenderManager(context);
    }
    
    
    /****************************************************************
     * Surface
     ****************************************************************/
    
    /** Keeps the size and sets the viewport to it; onSizeChanged follows a change of size. */
    public void onSurfaceChanged(int width, int height) {
        // Sizes start at 0, so the first call with a real size always counts as a change. The
        // viewport is set on every call, changed or not.
        boolean changed = width != surfaceWidth || height != surfaceHeight;
        surfaceWidth = width;
        surfaceHeight = height;
        GL20.gl.glViewport(0, 0, width, height);
        
        if (changed) {
            onSizeChanged();
        }
    }
    
    protected void onSizeChanged() {
        SysLog.writeD("BaseRenderer.onSizeChanged( %d, %d )", surfaceWidth, surfaceHeight);
    }
    
    public int surfaceWidth() {
        return surfaceWidth;
    }
    
    public int surfaceHeight() {
        return surfaceHeight;
    }
    
    public boolean isLandscape() {
        return surfaceWidth > surfaceHeight;
    }
    
    /** Width over height; 1 while the height is unknown. */
    public float surfaceAspectRatio() {
        // For a 1080 x 1920 portrait surface this gives 0.5625.
        return surfaceHeight > 0 ? (float)surfaceWidth / surfaceHeight : 1.0f;
    }
    
    
    /****************************************************************
     * Configuration
     ****************************************************************/
    
    /** The config chooser used for window surfaces; by default one with a depth buffer. */
    protected GLSurfaceView.EGLConfigChooser createConfigChooser() {
        return new GL20ConfigChooser(true);
    }
    
    public GLSurfaceView.EGLConfigChooser getConfigChooser() {
        // Made once on the first call; every later caller gets the same chooser.
        if (configChooser == null) {
            configChooser = createConfigChooser();
        }
        return configChooser;
    }
    
    /** Frames per second the render thread draws at most. */
    public float getRenderFrequencyMax() {
        return RENDER_FREQUENCY_MAX;
    }
    
    public void setPreview(boolean aIsPreview) {
        isPreview = aIsPreview;
    }
    
    
    /****************************************************************
     * Render thread callbacks
     ****************************************************************/
    
    /** A new GL context is current: the managers of the old one are dropped. */
    public void onContextChangedInternal() {
        // Made before onContextChanged, so a subclass loads its resources into the new context's
        // managers.
        rm = new RenderManager(context);
        onContextChanged();
    }
    
    public abstract void onContextChanged();
    
    public abstract void onDrawFrame();
    
    public void onPause() {
        SysLog.writeD("BaseRenderer.onPause()");
    }
    
    public void onResume() {
        SysLog.writeD("BaseRenderer.onResume()");
    }
    
    /** Releases the GL resources of the current context. */
    public void onDestroy() {
        // Needs the context current in which rm's textures and meshes were loaded.
        rm.texManager.unload();
        rm.meshManager.unload();
    }
    
    
    /****************************************************************
     * Read back
     ****************************************************************/
    
    /** The current frame as a bitmap, top row first (GL reads rows bottom first). */
    public Bitmap getScreenshot() {
        final int w = surfaceWidth;
        final int h = surfaceHeight;
        // Four bytes per pixel, RGBA. While the size is still 0, Bitmap.createBitmap below throws.
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4);
        buffer.order(ByteOrder.nativeOrder());
        GL20.gl.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; ++y) {
            // GL's row 0 is the bottom one: with h = 4, read row 0 lands in bitmap row 3.
            int row = (h - 1 - y) * w;
            for (int x = 0; x < w; ++x) {
                int i = (y * w + x) * 4;
                // & 0xff undoes Java's signed byte. Without it, byte 0xFF would become -1 and
                // spread into the other channels.
                int r = buffer.get(i) & 0xff;
                int g = buffer.get(i + 1) & 0xff;
                int b = buffer.get(i + 2) & 0xff;
                int a = buffer.get(i + 3) & 0xff;
                // The R, G, B, A bytes are repacked as the ARGB int that an ARGB_8888 bitmap
                // takes.
                pixels[row + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
