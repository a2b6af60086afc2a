// Stand-in for a device camera (a Robolectric shadow of android.hardware.Camera): reports zoom and delivers preview frames into the preview texture.
package valrarix.funhouse_free.host;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    public static final int MAX_ZOOM = 30;
    private static volatile ShadowDeviceCamera previewing = null;
    private SurfaceTexture previewTexture = null;

    /** As on a device, a camera that is not there cannot be opened. */
    @Implementation
    protected static Camera open(int id) {
        if (id < 0 || id >= Camera.getNumberOfCameras()) throw new RuntimeException("Fail to connect to camera service");
        return ShadowCamera.open(id);
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    /** A device camera's parameters report its zoom range, starting unzoomed; as on a device, each call hands out a fresh copy. */
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = super.getParameters();
        if (params.get("max-zoom") == null) {
            params.set("zoom-supported", "true");
            params.set("max-zoom", MAX_ZOOM);
            params.setZoom(0);
        }
        return copy(params);
    }

    /** Keeps a copy: a change to the caller's object counts only once it is set again. */
    @Implementation
    @Override
    protected void setParameters(Camera.Parameters params) {
        super.setParameters(copy(params));
    }

    private Camera.Parameters copy(Camera.Parameters params) {
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ClassParameter.from(Camera.class, ReflectionHelpers.getField(this, "realCamera")));
        copy.unflatten(params.flatten());
        return copy;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Implementation
    @Override
    protected void release() {
        if (previewing == this) previewing = null;
        super.release();
    }

    /** The camera whose preview runs, or null. */
    public static Camera previewingCamera() {
        ShadowDeviceCamera shadow = previewing;
        return shadow == null ? null : (Camera) ReflectionHelpers.getField(shadow, "realCamera");
    }

    /** Puts one preview frame into the running camera's texture, as the device's camera does: the texture tells its listener. */
    public static boolean deliverFrame() {
        ShadowDeviceCamera shadow = previewing;
        if (shadow == null || shadow.previewTexture == null) return false;
        // Only the frame-available event goes out. No picture data is written into the texture.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(shadow.previewTexture)));
        return true;
    }

    /** No cameras, and none of their parameters kept. */
    @Resetter
    public static void reset() {
        previewing = null;
        ShadowCamera.clearCameraInfo();
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
    }
}
