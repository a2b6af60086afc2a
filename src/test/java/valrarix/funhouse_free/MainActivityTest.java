/*
 * Runs MainActivity end to end under Robolectric with native graphics. Host sets up cameras,
 * storage and camera frames, while ShadowDeviceCamera and ShadowDeviceGpu observe the opened
 * camera and the GL draws. Each test starts the activity with a chosen list of camera facings and
 * drives it through buttons, touches, preferences and lifecycle steps. It waits with Host.until
 * for work that ends asynchronously, such as a save, a camera release or a fragment change.
 * Results are read back from the "AppPrefs" store, from the last frame's draws, and from
 * Robolectric's shadows for intents, toasts and dialogs; end() tears the activity down after every
 * test that started one.
 */
package valrarix.funhouse_free;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import valrarix.funhouse_free.host.Host;
import valrarix.funhouse_free.host.ShadowDeviceCamera;
import valrarix.funhouse_free.host.ShadowDeviceGpu;

/** Each job of the app, run from its start with the host's cameras, surface, frames and storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCamera.class, ShadowDeviceGpu.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    // Null until start runs, which is how end() tells whether there is an activity to tear down.
    private ActivityController<MainActivity> app;

    // The host's cameras (one per facing passed, indexed in that order) and storage are set before
    // the activity is started, so the activity meets them from its first lifecycle step.
    private MainActivity start(int... cameras) {
        Host.cameras(cameras);
        Host.storage();
        app = Host.start();
        return app.get();
    }

    @After
    public void end() {
        // Tests that never call start leave app null, so there is nothing to pause.
        if (app != null) app.pause().stop().destroy();
    }

    private View view(int id) {
        return app.get().findViewById(id);
    }

    // Reads a string preference from "AppPrefs" by its resource key, giving null when it was never
    // stored.
    private String pref(int key) {
        return app.get().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString(app.get().getString(key), null);
    }

    /** The one draw of the last frame, checked against the program and mesh it should use. */
    private ShadowDeviceGpu.Draw drawn(String program, String mesh) throws Exception {
        List<ShadowDeviceGpu.Draw> draws = ShadowDeviceGpu.lastFrame();
        assertEquals(1, draws.size());
        assertEquals(Host.program(app.get(), program), draws.get(0).program);
        assertEquals(Host.indices(mesh), draws.get(0).indices);
        return draws.get(0);
    }

    @Test
    public void mainScreenDrawsThePreviewThroughTheMirrorOnceAFrameArrives() throws Exception {
        start(CAMERA_FACING_BACK, CAMERA_FACING_FRONT);
        int begun = ShadowDeviceGpu.frames();
        // Waits three frames with no camera frame delivered: the mirror is already drawn, but with
        // the "simple" program and a texture that is not external.
        Host.until("frames without a camera frame", () -> ShadowDeviceGpu.frames() > begun + 2);
        assertFalse(drawn("simple", "mirror_a").external);

        // Once a camera frame arrives, the mirror switches to the camera program and an external
        // texture.
        Host.frame();
        assertTrue(drawn("hardware_camera", "mirror_a").external);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the first front camera
        for (int id : new int[] {R.id.cycle_camera_button, R.id.screenshot_button, R.id.share_button, R.id.settings_button})
            assertEquals(View.VISIBLE, view(id).getVisibility());
        assertEquals(View.GONE, view(R.id.cycle_mirror_button).getVisibility());
        assertEquals(View.GONE, view(R.id.not_supported).getVisibility());
    }

    @Test
    public void cameraIsReleasedWhileStoppedAndOpenedAgainAfter() {
        start(CAMERA_FACING_BACK);
        Host.frame();
        // Kept so its release can still be checked after the activity stops.
        Camera camera = ShadowDeviceCamera.previewingCamera();
        app.pause().stop();
        // The release finishes asynchronously, so it is polled for rather than asserted right
        // after stop.
        Host.until("the camera released", () -> shadowOf(camera).isReleased());
        app.restart().start().resume();
        Host.frame();
        assertNotNull(ShadowDeviceCamera.previewingCamera());
    }

    private void touch(View view, int action, float... xy) {
        // xy holds x, y pairs, one pair per pointer; each pointer's id is its position 0, 1, …
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now; precision is 1 on both axes, and meta state, buttons,
        // device, edge flags, source and flags are all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchZoomsInAndOutWithinTheCameraRange() {
        start(CAMERA_FACING_BACK);
        Host.frame();
        View frame = view(R.id.main_frame);
        // Second finger down: ACTION_POINTER_DOWN with pointer index 1 shifted into the index
        // bits.
        int pointer2Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(frame, MotionEvent.ACTION_DOWN, 100, 100);
        // The fingers start 50 apart, the distance the zoom change is measured from.
        touch(frame, pointer2Down, 100, 100, 100, 150);
        touch(frame, MotionEvent.ACTION_MOVE, 100, 100, 100, 385); // spread by half the surface's height (470)
        // Zoom follows the gain in finger distance against the surface height: from 50 to 285 is a
        // gain of 235, half of 470, so half the camera's range.
        assertEquals(ShadowDeviceCamera.MAX_ZOOM / 2, zoom());
        // A gap of about 541 (300 by 450) is a gain of about 491, more than the full height, so
        // zoom stops at the maximum.
        touch(frame, MotionEvent.ACTION_MOVE, 0, 0, 300, 450);
        assertEquals(ShadowDeviceCamera.MAX_ZOOM, zoom());
        // Back at the starting 50 apart, the gain is zero and zoom returns to 0.
        touch(frame, MotionEvent.ACTION_MOVE, 100, 100, 100, 150);
        assertEquals(0, zoom());
    }

    private int zoom() {
        return ShadowDeviceCamera.previewingCamera().getParameters().getZoom();
    }

    @Test
    public void cycleCameraStoresTheNextIndexWrapsAndOpensIt() {
        MainActivity activity = start(CAMERA_FACING_BACK, CAMERA_FACING_FRONT);
        Host.frame();
        Camera front = ShadowDeviceCamera.previewingCamera();
        // Starting on camera 1, the first front one, the click wraps to index 0, stores it,
        // releases the front camera and opens camera 0.
        view(R.id.cycle_camera_button).performClick();
        Host.frame();
        assertTrue(shadowOf(front).isReleased());
        assertEquals("0", pref(R.string.pref_camera));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // From index 0 the next click moves on to 1.
        view(R.id.cycle_camera_button).performClick();
        Host.frame();
        assertEquals("1", pref(R.string.pref_camera));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // a stored value that is not a number counts as 0
        activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString(activity.getString(R.string.pref_camera), "x").commit();
        // Taking the unreadable value as 0 gives 1 as the next index.
        view(R.id.cycle_camera_button).performClick();
        assertEquals("1", pref(R.string.pref_camera));
    }

    @Test
    public void oneCameraHasNoCycleButton() {
        start(CAMERA_FACING_FRONT);
        assertEquals(View.GONE, view(R.id.cycle_camera_button).getVisibility());
    }

    private File pictures() {
        // App folder inside the public Pictures directory, where saved pictures are numbered.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Funny Mirror Free");
    }

    /** Clicks the button, lets the next frames be read back, and waits for the save to end. */
    private File save(int button, String expectedName) {
        view(button).performClick();
        Host.frame();
        File file = new File(pictures(), expectedName);
        // Both a non-empty file and a dismissed progress dialog are required, so the save has
        // finished and not merely started writing.
        Host.until("the picture saved", () -> file.length() > 0
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return file;
    }

    @Test
    public void screenshotIsSavedNumberedAndRecordedWithProgressAndToast() throws Exception {
        start(CAMERA_FACING_BACK);
        Host.frame();
        assertTrue(pictures().mkdirs());
        // FunnyMirror_4 sets the highest number, while FunnyMirror_x (no number) and Other_9
        // (another prefix) are ignored, so the next save is FunnyMirror_5.
        assertTrue(new File(pictures(), "FunnyMirror_4.png").createNewFile());
        assertTrue(new File(pictures(), "FunnyMirror_x.png").createNewFile());
        assertTrue(new File(pictures(), "Other_9.png").createNewFile());

        File file = save(R.id.screenshot_button, "FunnyMirror_5.png");
        byte[] png = java.nio.file.Files.readAllBytes(file.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The picture has the surface's size, 320 × 470.
        assertEquals(320, picture.getWidth());
        assertEquals(470, picture.getHeight());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saving picture…", shadowOf(dialog).getMessage().toString());
        Host.until("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Saved Funny Mirror Free 5 to Pictures", ShadowToast.getTextOfLatestToast());

        // The saved file must also be recorded in the MediaStore images table with its full path
        // and the same display name the toast uses.
        try (Cursor row = app.get().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(file.getAbsolutePath(), row.getString(0));
            assertEquals("Funny Mirror Free 5", row.getString(1));
        }
    }

    @Test
    public void failedSaveIsToldAndSharesNothingAndTheNextSaveRuns() throws Exception {
        start(CAMERA_FACING_BACK);
        Host.frame();
        pictures().getParentFile().mkdirs();
        assertTrue(pictures().createNewFile()); // a file where the folder goes: no listing
        // Sharing saves first; with the save failing, an error toast appears and no chooser is
        // started.
        view(R.id.share_button).performClick();
        Host.frame();
        Host.until("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("The picture could not be saved", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app.get()).getNextStartedActivity());

        // Removing the blocking file lets the next save run, and with no earlier pictures in the
        // folder it is numbered 1.
        assertTrue(pictures().delete());
        save(R.id.screenshot_button, "FunnyMirror_1.png");
        Host.until("the saved toast", () -> "Saved Funny Mirror Free 1 to Pictures".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void portraitAtRotation90IsLockedUpright() {
        // The display is rotated before start, so the rotation is in place when the activity
        // starts; at ROTATION_90 the activity must request plain portrait.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        start(CAMERA_FACING_BACK);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.get().getRequestedOrientation());
    }

    @Test
    public void shareSavesThenOffersTheImageToSendTo() {
        start(CAMERA_FACING_BACK);
        Host.frame();
        File file = save(R.id.share_button, "FunnyMirror_1.png");
        Host.until("the chooser", () -> shadowOf(app.get()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(ShadowToast.getLatestToast());
    }

    private PreferenceFragment openSettings() {
        view(R.id.settings_button).performClick();
        Host.until("settings", () -> app.get().getFragmentManager().findFragmentByTag(SettingsFragment.class.toString()) != null);
        return (PreferenceFragment) app.get().getFragmentManager().findFragmentByTag(SettingsFragment.class.toString());
    }

    @Test
    public void settingsListCamerasLinkTheFullVersionShowTheAdAndGoBack() {
        // One back and two front cameras, so the list has to tell the two front ones apart.
        start(CAMERA_FACING_BACK, CAMERA_FACING_FRONT, CAMERA_FACING_FRONT);
        PreferenceFragment settings = openSettings();
        ListPreference camera = (ListPreference) settings.findPreference(app.get().getString(R.string.pref_camera));
        // Front cameras are numbered because there are two of them; values are camera indices as
        // strings.
        assertArrayEquals(new CharSequence[] {"Back", "Front 1", "Front 2"}, camera.getEntries());
        assertArrayEquals(new CharSequence[] {"0", "1", "2"}, camera.getEntryValues());
        // The preselected value is 1, the first front camera, the same one the main screen opens.
        assertEquals("1", camera.getValue());

        Preference full = settings.findPreference("pref_fullversion");
        // Clicking the full-version entry starts an ACTION_VIEW of the full app's store page.
        full.getOnPreferenceClickListener().onPreferenceClick(full);
        Intent store = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=valrarix.funhouse", store.getDataString());

        // The settings layout contains the ad view, and an ad load request is logged under the
        // "Ads" tag.
        assertNotNull(settings.getView().findViewById(R.id.adview));
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.startsWith("loadAd")));

        // back, as Activity.onBackPressed does it (Robolectric's shadow of it only finishes)
        assertTrue(app.get().getFragmentManager().popBackStackImmediate());
        // After the pop, the settings fragment must disappear and the main fragment show again.
        Host.until("settings gone", () -> app.get().getFragmentManager().findFragmentByTag(SettingsFragment.class.toString()) == null);
        Fragment main = app.get().getFragmentManager().findFragmentByTag(MainFragment.class.toString());
        assertTrue(main.isVisible());
    }

    @Test
    public void settingsWithOneCameraStoreIndexZero() {
        MainActivity activity = start(CAMERA_FACING_BACK);
        activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putString(activity.getString(R.string.pref_camera), "2").commit();
        // With one camera, an index of 2 is out of range: the camera list is left out of settings
        // and the stored value goes back to "0".
        PreferenceFragment settings = openSettings();
        assertNull(settings.findPreference(activity.getString(R.string.pref_camera)));
        assertEquals("0", pref(R.string.pref_camera));
    }

    @Test
    public void noCameraShowsTheNoticeAndDrawsNoMirror() {
        // No cameras at all: the not-supported notice shows and the cycle button is hidden.
        start();
        assertEquals(View.VISIBLE, view(R.id.not_supported).getVisibility());
        assertEquals(View.GONE, view(R.id.cycle_camera_button).getVisibility());
        Host.frame();
        // Even after Host.frame, no draws are made when there is no camera.
        assertTrue(ShadowDeviceGpu.lastFrame().isEmpty());
    }

    @Test
    public void mirrorSelectMovesThroughTheMirrorsAndWraps() throws Exception {
        start(CAMERA_FACING_BACK);
        Host.frame();
        IsolatedRenderer renderer = Host.renderer(app.get());
        // Each select advances to the next mirror and stores its name, from mirror_a to mirror_b
        // here, and the camera program then draws that mirror's mesh.
        renderer.onMirrorSelect();
        Host.frame();
        assertEquals("mirror_b", pref(R.string.pref_mirror));
        drawn("hardware_camera", "mirror_b");
        // Two more selects from mirror_b end on mirror_a, so selection wraps back to the start.
        renderer.onMirrorSelect();
        renderer.onMirrorSelect();
        Host.frame();
        assertEquals("mirror_a", pref(R.string.pref_mirror));
        drawn("hardware_camera", "mirror_a");
    }
}
