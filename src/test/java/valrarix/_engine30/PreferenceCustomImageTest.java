/*
 * Tests PreferenceCustomImage on the example settings screen. pick clicks the row, checks the
 * image chooser it starts for a result, answers it with a file or content URI, and polls the main
 * looper until the preference's loading dialog is gone. With aspect ratio 0 the image is cached at
 * once; with a ratio a DialogImageEditor opens and only its OK stores the cropped, possibly turned
 * image. The stored value names the cached file, switching between the key and the key plus
 * "_cstalt" on each store, and cached reads a file's size without decoding its pixels.
 */
package valrarix._engine30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import valrarix.example.ExampleSettingsActivity;

/** PreferenceCustomImage on the example settings screen (key example_background, aspect ratio 1.5). */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class PreferenceCustomImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ExampleSettingsActivity activity;
	private PreferenceCustomImage pref;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(ExampleSettingsActivity.class).setup().get();
		pref = (PreferenceCustomImage) activity.findPreference("example_background");
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Quarters: red top left, green top right, magenta bottom left, cyan bottom right. */
	private static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] px = new int[w * h];
		// Pixels left of w/2 are red and the rest green; rows in the bottom half add full blue,
		// giving magenta and cyan quarters.
		for (int i = 0; i < px.length; i++) px[i] = (i % w < w / 2 ? 0xFFFF0000 : 0xFF00FF00) | (i / w < h / 2 ? 0 : 0xFF);
		Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private Uri file(int w, int h) throws Exception {
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(png(w, h)); }
		return Uri.fromFile(f);
	}

	private Uri content(int w, int h) {
		Uri uri = Uri.parse("content://media/external/images/media/7");
		byte[] data = png(w, h);
		// The supplier opens a new stream over the same bytes on each request, so the image can be
		// read more than once.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
		return uri;
	}

	/** The content image from a provider that gives its name but no file path column. */
	private Uri named(int w, int h) {
		Uri uri = content(w, h);
		// Every query gets a single DISPLAY_NAME row, "seven.png", with no file path column, so
		// the picked image is reachable only through its name and the registered stream.
		ShadowContentResolver.registerProviderInternal(uri.getAuthority(), new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Cursor query(Uri u, String[] projection, String selection, String[] args, String order) {
				MatrixCursor names = new MatrixCursor(new String[] { MediaStore.Images.Media.DISPLAY_NAME });
				names.addRow(new Object[] { "seven.png" });
				return names;
			}
			@Override public String getType(Uri u) { return "image/png"; }
			@Override public Uri insert(Uri u, ContentValues values) { return null; }
			@Override public int delete(Uri u, String selection, String[] args) { return 0; }
			@Override public int update(Uri u, ContentValues values, String selection, String[] args) { return 0; }
		});
		return uri;
	}

	/** Clicks the row, checks the chooser it starts, answers it with uri and waits for the loading. */
	private void pick(Uri uri) throws Exception {
		PreferenceScreen screen = activity.getPreferenceScreen();
		screen.onItemClick(activity.getListView(), null, pref.getOrder(), 0);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		// The result has to carry the request code the preference started the chooser with, or the
		// preference would not handle it.
		assertEquals(pref.requestCode, chooser.requestCode);
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// Loading finishes asynchronously; the loop waits up to about five seconds, 500 times 10
		// ms, idling each time so posted results are delivered.
		for (int i = 0; i < 500 && pref.loadingDialog != null; i++) {
			Thread.sleep(10);
			idle();
		}
		idle();
	}

	/** Read through a stream: decodeFile fails in the native graphics mode on Java 17. */
	private Bitmap image(String key, BitmapFactory.Options o) throws Exception {
		try (FileInputStream in = activity.openFileInput(key)) { return BitmapFactory.decodeStream(in, null, o); }
	}

	private int[] cached(String key) throws Exception {
		if (!activity.getFileStreamPath(key).isFile()) return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Fills outWidth and outHeight without allocating pixels, and the decode returns null in
		// this mode.
		o.inJustDecodeBounds = true;
		image(key, o);
		return new int[] { o.outWidth, o.outHeight };
	}

	@Test
	public void pickedFileIsCachedWithinTextureSizeUnderKeyAndAltByTurns() throws Exception {
		// Ratio 0 skips the editor, so the picked image is cached straight away.
		pref.setAspectRatio(0);
		// 2048 by 1024 is halved to 1024 by 512 to fit the texture size, and this first store uses
		// the _cstalt name.
		pick(file(2048, 1024));
		assertEquals("example_background_cstalt", prefs.getString("example_background", null));
		assertArrayEquals(new int[] { 1024, 512 }, cached("example_background_cstalt"));

		// The second pick stores under the plain key and removes the earlier _cstalt file, so only
		// one cached image remains.
		pick(named(64, 32));
		assertEquals("example_background", prefs.getString("example_background", null));
		assertArrayEquals(new int[] { 64, 32 }, cached("example_background"));
		assertNull(cached("example_background_cstalt"));
		GL20.resetState();
		// 64 wide fits unscaled, so the loaded texture region is 64.
		assertEquals(64, new TextureManager(activity).loadTextureFromPath("example_background").regionW);
		// copyBitmapToCache writes any bitmap under a name that loadTextureFromPath reads back,
		// and a 3 by 5 bitmap keeps width 3.
		TextureManager.copyBitmapToCache(activity, Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888), "white_dot");
		assertEquals(3, new TextureManager(activity).loadTextureFromPath("white_dot").regionW);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aspectRatioOpensCropDialogAndOkStoresTheTurnedFrame() throws Exception {
		pick(content(300, 200));
		DialogImageEditor editor = pref.dialogImageEditor;
		assertTrue(editor.isShowing());
		// Nothing is stored while the editor is showing.
		assertNull(prefs.getString("example_background", null));
		editor.findViewById(R.id.dialog_image_editor_rotate_cw).performClick();
		editor.findViewById(R.id.dialog_image_editor_ok).performClick();
		idle();
		assertEquals("example_background_cstalt", prefs.getString("example_background", null));
		// Turned, the image is 200 x 300; the widest 1.5 frame in it is 200 x 133.
		assertArrayEquals(new int[] { 200, 133 }, cached("example_background_cstalt"));
		// Turned clockwise, the bottom left quarter comes to the top left.
		assertEquals(0xFFFF00FF, image("example_background_cstalt", null).getPixel(5, 5));
		assertNull(pref.dialogImageEditor);
	}

	@Test
	public void editorHelpShowsItsTextAndResetUndoesTheTurn() throws Exception {
		pick(content(300, 200));
		DialogImageEditor editor = pref.dialogImageEditor;
		editor.findViewById(R.id.dialog_image_editor_rotate_ccw).performClick();
		editor.findViewById(R.id.dialog_image_editor_help).performClick();
		idle();
		assertEquals(activity.getString(R.string.dialog_image_editor_help_content),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Reset undoes the counter-clockwise turn. 300 by 200 already has ratio 1.5, so the stored
		// frame is the whole image.
		editor.findViewById(R.id.dialog_image_editor_reset).performClick();
		editor.findViewById(R.id.dialog_image_editor_ok).performClick();
		idle();
		assertArrayEquals(new int[] { 300, 200 }, cached("example_background_cstalt"));
	}

	@Test
	public void cancelledCropStoresNothingAndALayoutViewServesEachPick() throws Exception {
		// Inflated once from the editor layout and handed to the preference, which uses it for
		// every editor it opens.
		View layout = activity.getLayoutInflater().inflate(valrarix.funhouse_free.R.layout.dialog_image_editor, null);
		pref.setEditorDialogLayout(layout);
		pick(file(300, 300));
		DialogImageEditor editor = pref.dialogImageEditor;
		editor.findViewById(R.id.dialog_image_editor_cancel).performClick();
		idle();
		assertFalse(editor.isShowing());
		assertNull(prefs.getString("example_background", null));
		// Cancel stores no value and writes no file.
		assertNull(cached("example_background_cstalt"));
		pick(file(300, 300));
		assertTrue(pref.dialogImageEditor.isShowing());
		// After the second pick the image container holds one child, so the earlier image view was
		// replaced, not added to.
		assertEquals(1, ((ViewGroup) layout.findViewById(R.id.dialog_image_editor_image_layout)).getChildCount());
	}
}
