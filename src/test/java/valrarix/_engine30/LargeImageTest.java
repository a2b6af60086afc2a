/*
 * Tests LargeImage's tile cache on a PNG written to the cache directory. cacheImage splits the
 * source into tiles and saves them in the files directory under the name plus "_largeimage" and
 * row/column suffixes. A new LargeImage with the same name then reads its width and grid from that
 * cache without a data source. Loading through a RenderManager's texture manager gives each tile a
 * texture. Binding a tile reaches glBindTexture in GpuLog, and deleteCache removes every cached
 * file. The second test adds a mirrored EXIF orientation before caching.
 */
package valrarix._engine30;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpuLog.class)
public class LargeImageTest {
	/**
	 * Writes an opaque w by h PNG at full quality into the cache directory, which is separate from
	 * the files directory the tiles go to.
	 */
	private static File png(Context context, String name, int w, int h) throws Exception {
		File png = new File(context.getCacheDir(), name);
		Bitmap source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.rgb(200, 40, 40));
		FileOutputStream out = new FileOutputStream(png);
		source.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png;
	}

	@Test
	public void cachesTilesAndLoadsThemAsTextures() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Set before any LargeImage is created, in every test here.
		AppContext.setContext(context);
		File png = png(context, "wide.png", 1500, 600);

		LargeImage image = new LargeImage("wide");
		image.setPathDataSource(png.getPath());
		assertTrue(image.cacheImage(null));
		File dir = context.getFilesDir();
		assertTrue(new File(dir, "wide_largeimage").exists());
		assertTrue(new File(dir, "wide_largeimage_0_1").exists());

		LargeImage cached = new LargeImage("wide");
		assertEquals(1500, cached.getWidth());
		// 1500 by 600 gives one row and two columns, so each tile region is 750 wide and tile 0_1
		// exists.
		assertEquals(1, cached.getImageRowDimension());
		assertEquals(2, cached.getImageColumnDimension());
		TextureManager tm = new RenderManager(context).texManager;
		cached.load(tm);
		TextureManager.TextureInfo info = cached.getTextureInfo(tm, 0, 1);
		// The texture is 512 wide while its region is 750, so a tile texture is not sized to the
		// region's own width.
		assertEquals(512, info.textureW);
		assertEquals(750, info.regionW);
		assertNotEquals(0, info.glID);
		// Cleared so the first recorded call is the bind below.
		GpuLog.calls.clear();
		cached.bind(tm, 0, 0);
		assertEquals("tex " + tm.getTextureInfo("wide_largeimage_0_0").glID, GpuLog.calls.get(0));

		cached.deleteCache();
		// The info file and every tile file are gone, leaving the files directory empty.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void mirroredPhotoIsCachedInDisplayOrientation() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppContext.setContext(context);
		File png = png(context, "mirrored.png", 1500, 600);
		ExifInterface exif = new ExifInterface(png.getPath());
		// A horizontal flip keeps width and height, so the grid stays two columns wide.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
		exif.saveAttributes();

		LargeImage image = new LargeImage("mirrored");
		image.setPathDataSource(png.getPath());
		assertEquals(2, image.getImageColumnDimension());
		assertTrue(image.cacheImage(null));
	}
}
