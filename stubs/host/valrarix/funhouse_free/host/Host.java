// The Android host's part for running the app under Robolectric: cameras, storage, media store, the renderer's surface and camera frames.
package valrarix.funhouse_free.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera.CameraInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import valrarix._engine30.RenderManager;
import valrarix.funhouse_free.IsolatedRenderer;
import valrarix.funhouse_free.MainActivity;
import valrarix.funhouse_free.MainFragment;

public final class Host {
    private Host() {}

    /** The device's cameras, by facing (CameraInfo.CAMERA_FACING_*), mounted as phones do: back at 90, front at 270 degrees. */
    public static void cameras(int... facings) {
        ShadowDeviceCamera.reset();
        for (int i = 0; i < facings.length; i++) {
            CameraInfo info = new CameraInfo();
            info.facing = facings[i];
            info.orientation = facings[i] == CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
            ShadowCamera.addCameraInfo(i, info);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, facings.length > 0);
    }

    /** External storage mounted and a media store to record pictures in. */
    public static void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Starts MainActivity, and gives its renderer a surface of the size its view was laid out to. */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SurfaceView view = find(controller.get().getWindow().getDecorView(), SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        Surface surface = new Surface();
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        return controller;
    }

    /** The camera puts a frame into its preview texture, the main thread passes it on, then waits until the renderer has drawn after it. */
    public static void frame() {
        ShadowDeviceCamera.deliverFrame();
        shadowOf(Looper.getMainLooper()).idle();
        int begun = ShadowDeviceGpu.frames();
        until("two frames drawn", () -> ShadowDeviceGpu.frames() >= begun + 2);
    }

    /** Runs the main looper, its clock moving on, until the condition holds; fails after 10 seconds. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's window drawn into a bitmap (needs native graphics). */
    public static Bitmap screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The app's renderer (MainFragment's). */
    public static IsolatedRenderer renderer(Activity activity) {
        Fragment main = activity.getFragmentManager().findFragmentByTag(MainFragment.class.toString());
        return ReflectionHelpers.getField(main, "renderer");
    }

    /** The GL name of the renderer's program of that name in the current context. */
    public static int program(Activity activity, String name) {
        RenderManager rm = ReflectionHelpers.getField(renderer(activity), "rm");
        return rm.shaderManager.getProgram(name).getID();
    }

    /** The indices a mesh resource draws (three per triangle line). */
    public static int indices(String mesh) throws IOException {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int id = res.getIdentifier(mesh, "raw", RuntimeEnvironment.getApplication().getPackageName());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(res.openRawResource(id), "UTF-8"))) {
            return (int) in.lines().filter(l -> l.startsWith("f ")).count() * 3;
        }
    }

    /** The first view of that type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
