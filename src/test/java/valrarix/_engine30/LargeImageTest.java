package valrarix._engine30;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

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
	@Test
	public void cachesTilesAndLoadsThemAsTextures() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppContext.setContext(context);
		File png = new File(context.getCacheDir(), "wide.png");
		Bitmap source = Bitmap.createBitmap(1500, 600, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.rgb(200, 40, 40));
		FileOutputStream out = new FileOutputStream(png);
		source.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		LargeImage image = new LargeImage("wide");
		image.setPathDataSource(png.getPath());
		assertTrue(image.cacheImage(null));
		File dir = context.getFilesDir();
		assertTrue(new File(dir, "wide_largeimage").exists());
		assertTrue(new File(dir, "wide_largeimage_0_1").exists());

		LargeImage cached = new LargeImage("wide");
		assertEquals(1500, cached.getWidth());
		assertEquals(1, cached.getImageRowDimension());
		assertEquals(2, cached.getImageColumnDimension());
		TextureManager tm = new RenderManager(context).texManager;
		cached.load(tm);
		TextureManager.TextureInfo info = cached.getTextureInfo(tm, 0, 1);
		assertEquals(512, info.textureW);
		assertEquals(750, info.regionW);
		assertNotEquals(0, info.glID);
		GpuLog.calls.clear();
		cached.bind(tm, 0, 0);
		assertEquals("tex " + tm.getTextureInfo("wide_largeimage_0_0").glID, GpuLog.calls.get(0));

		cached.deleteCache();
		assertEquals(0, dir.list().length);
	}
}
