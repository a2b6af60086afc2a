// The app's start: runs MainActivity in Robolectric, its host, for a few camera frames, saves target/screen.png and prints what the screen shows.
package valrarix.funhouse_free.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import valrarix.funhouse_free.MainActivity;
import valrarix.funhouse_free.R;

/** Run with: mvn -o -q test -Dtest=AppStart */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCamera.class, ShadowDeviceGpu.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws IOException {
        Host.cameras(CameraInfo.CAMERA_FACING_BACK, CameraInfo.CAMERA_FACING_FRONT);
        Host.storage();
        ActivityController<MainActivity> app = Host.start();
        for (int i = 0; i < 5; i++) Host.frame();

        Bitmap screen = Host.screen(app.get());
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder("Screen (" + screen.getWidth() + "x" + screen.getHeight() + ", saved to target/screen.png):\n");
        describe(app.get().getWindow().getDecorView(), text);
        describeFrame(app.get(), text);
        System.out.print(text);
        app.pause().stop().destroy();
    }

    private static void describe(View view, StringBuilder text) {
        if (!view.isShown()) return;
        if (view instanceof SurfaceView)
            text.append("  renderer surface ").append(view.getWidth()).append('x').append(view.getHeight()).append('\n');
        else if (view instanceof ImageView && view.getContentDescription() != null)
            text.append("  button: ").append(view.getContentDescription()).append('\n');
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append("  text: ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), text);
    }

    private static void describeFrame(Activity activity, StringBuilder text) throws IOException {
        String[] meshes = activity.getResources().getStringArray(R.array.pref_mirror_values);
        for (ShadowDeviceGpu.Draw draw : ShadowDeviceGpu.lastFrame()) {
            String program = draw.program == Host.program(activity, "hardware_camera") ? "hardware_camera"
                    : draw.program == Host.program(activity, "simple") ? "simple" : "program " + draw.program;
            String mesh = draw.indices + " indices";
            for (String name : meshes) if (Host.indices(name) == draw.indices) mesh = name;
            text.append("  GL draws mirror ").append(mesh).append(" with ").append(program)
                    .append(draw.external ? " from the camera preview" : " with texture " + draw.texture).append('\n');
        }
    }
}
