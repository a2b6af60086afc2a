/*
 * Drives RendererSurfaceView's rendering with a recording BaseRenderer and Robolectric fake
 * surface holders. The checks are when frames are drawn and in which order the renderer hears of
 * size and context. Tests feed the view lifecycle calls (onCreate, onResume, onPause, onDestroy)
 * and surface callbacks (surfaceCreated, surfaceChanged, surfaceDestroyed) from the test thread
 * while frames are drawn asynchronously. For that reason the recorder's fields are volatile or
 * copy-on-write and assertions wait by polling. Drawing happens only while the view is resumed and
 * has a surface of non-zero size; a replacement surface keeps the GL context and only reports its
 * new size.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

@RunWith(RobolectricTestRunner.class)
public class RenderLoopTest {
    /**
     * Records each callback as a string in events, counts frames and keeps the last screenshot;
     * all of these are read from the test thread while frames run elsewhere, hence the volatile
     * and copy-on-write fields.
     */
    static class Recorder extends BaseRenderer {
        final List<String> events = new CopyOnWriteArrayList<>();
        volatile int frames;
        volatile Bitmap shot;
        /**
         * Frame-rate cap the view reads through getRenderFrequencyMax; one test sets it to 0 to
         * check that drawing without a limit still shuts down.
         */
        volatile float rateMax = 60;

        @Override public float getRenderFrequencyMax() { return rateMax; }

        @Override public void onContextChanged() { events.add("context " + surfaceWidth() + "x" + surfaceHeight()); }
        @Override protected void onSizeChanged() { events.add("size " + isLandscape()); }
        @Override public void onDestroy() { super.onDestroy(); events.add("destroy"); }
        @Override public void onDrawFrame() {
            // Black frame with its bottom half red: the screenshot's first row is the top one.
            GL20.gl.glClearColor(0, 0, 0, 1);
            GL20.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // GL's window origin is the bottom-left corner, so this scissor box covers the bottom
            // half and the red clear fills only that half.
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(0, 0, surfaceWidth(), surfaceHeight() / 2);
            GL20.gl.glClearColor(1, 0, 0, 1);
            GL20.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            // Taken inside onDrawFrame after both clears, so it holds this frame's contents at the
            // surface's size.
            shot = getScreenshot();
            frames++;
        }
    }

    Recorder renderer;
    RendererSurfaceView view;
    final List<String> sizes = new CopyOnWriteArrayList<>();

    @Before public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        renderer = new Recorder();
        // The view is built around the recorder and created, but nothing is drawn until it is both
        // resumed and given a sized surface.
        view = new RendererSurfaceView(app, renderer);
        // Records each size the view reports, so tests can check it is told once per distinct
        // size.
        view.setSizeListener((w, h) -> sizes.add(w + "x" + h));
        view.onCreate();
    }

    static FakeSurfaceHolder window() {
        // Each holder hands out its own Surface backed by a new SurfaceTexture.
        final Surface surface = new Surface(new SurfaceTexture(0));
        return new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about five seconds, then asserts, so a condition
        // that never holds fails instead of hanging.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    int framesAfterSettling() throws InterruptedException {
        // Waits 100 ms so a frame already under way when drawing stopped can finish before the
        // count is taken as settled.
        Thread.sleep(100);
        return renderer.frames;
    }

    @Test public void rendersWhileResumedWithASurface() throws Exception {
        FakeSurfaceHolder holder = window();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 1, 64, 32);
        view.onResume();
        await(() -> renderer.frames >= 3);
        // Size comes before context: 64 × 32 counts as landscape, and the context callback already
        // sees the surface's width and height.
        assertEquals("[size true, context 64x32]", renderer.events.toString());
        assertEquals("[64x32]", sizes.toString());
        Bitmap shot = renderer.shot;
        assertEquals(64, shot.getWidth());
        // Row 0 is black and row 31, the last of 32, is red, since the bottom half was cleared
        // red.
        assertEquals(0xff000000, shot.getPixel(5, 0));
        assertEquals(0xffff0000, shot.getPixel(5, 31));

        view.onPause();
        // Once settled, another 200 ms must add no frames while paused.
        int paused = framesAfterSettling();
        Thread.sleep(200);
        assertEquals(paused, renderer.frames);

        view.onResume();
        await(() -> renderer.frames > paused + 2);
        view.onDestroy();
        assertEquals("destroy", renderer.events.get(renderer.events.size() - 1));
    }

    @Test public void zeroMaximumDrawsWithoutLimitAndStillFinishes() throws Exception {
        // With no frame-rate cap the loop must still stop and deliver onDestroy as its last event.
        renderer.rateMax = 0;
        FakeSurfaceHolder holder = window();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 1, 64, 32);
        view.onResume();
        await(() -> renderer.frames >= 3);
        view.onDestroy();
        assertEquals("destroy", renderer.events.get(renderer.events.size() - 1));
    }

    @Test public void newSurfaceKeepsContextAndResizes() throws Exception {
        view.onResume();
        FakeSurfaceHolder first = window();
        view.surfaceCreated(first);
        view.surfaceChanged(first, 1, 0, 0);
        // A zero size keeps the loop idle even though the view is resumed and has a surface.
        assertEquals(0, framesAfterSettling());   // no size yet: nothing is drawn

        view.surfaceChanged(first, 1, 64, 32);
        await(() -> renderer.frames > 0);
        // Losing the surface stops frames just as pausing does.
        view.surfaceDestroyed(first);
        int gone = framesAfterSettling();
        Thread.sleep(200);
        assertEquals(gone, renderer.frames);

        FakeSurfaceHolder second = window();
        view.surfaceCreated(second);
        view.surfaceChanged(second, 1, 32, 64);
        await(() -> renderer.frames > gone + 2);
        // The second surface adds only a size event (32 × 64 is portrait) and no second context
        // event, so the GL context survives the surface swap.
        assertEquals("[size true, context 64x32, size false]", renderer.events.toString());
        // Row 63, the last of 64, is red in the bottom half of the taller surface.
        assertEquals(0xffff0000, renderer.shot.getPixel(5, 63));
        view.onDestroy();
    }
}
