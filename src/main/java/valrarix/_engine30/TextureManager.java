package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads textures into the current GL context and keeps them by name. A name is a drawable
 * resource name or, when no drawable has that name, an image file path.
 */
public class TextureManager {
	/** Largest width or height of an image decoded for a texture (as LargeImage's default). */
	private static final int MAX_TEXTURE_DIMENSION = 1024;

	/**
	 * A loaded texture: its GL name and target, the size of the texture and of the image region
	 * in it (an image scaled to a power-of-two texture keeps its own size there), and whether
	 * it has mipmaps.
	 */
	public static class TextureInfo {
		/**
		 * Not final, because loadTextureFromETC1Texture sets it after the loader returns.
		 */
		public int glID;
		public final int glType;
		public final int textureW;
		public final int textureH;
		public final int regionW;
		public final int regionH;
		public final boolean mipmapped;

		public TextureInfo(int glID, int glType, int textureW, int textureH, int regionW, int regionH, boolean mipmapped) {
			this.glID = glID;
			this.glType = glType;
			this.textureW = textureW;
			this.textureH = textureH;
			this.regionW = regionW;
			this.regionH = regionH;
			this.mipmapped = mipmapped;
		}
	}

	private final Context context;
	private final HashMap<String, TextureInfo> textures = new HashMap<String, TextureInfo>();

	public TextureManager(Context context) {
		this.context = context;
	}

	/** Binds the texture of that name, loading it first when it is not loaded; unit as set before. */
	public void bindTextureID(String name) {
		TextureInfo info = textures.get(name);
		if (info == null) {
			// A failed load is not kept, so every later bind of that name tries again and logs
			// again.
			info = loadTextureFromPath(name);
		}
		if (info != null) {
			GL20.gl.glBindTexture(info.glType, info.glID);
		} else {
			// Binding 0 means a stale texture is not sampled in place of the missing one.
			GL20.gl.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}
	}

	/**
	 * Loads the cached image of that key, or else the drawable resource of that name, or else the
	 * image file at that path, as an RGBA texture kept under name. Returns null (and logs) when none decodes.
	 */
	public TextureInfo loadTextureFromPath(String path) {
		final Bitmap bitmap;
		// A cache key (see copyImageToCache) names a file in the app's files; it wins over a drawable of that name.
		final File cached = new File(context.getFilesDir(), path);
		final int resID = context.getResources().getIdentifier(path, "drawable", context.getPackageName());
		if (cached.isFile()) {
			bitmap = BitmapFactory.decodeFile(cached.getPath());
		} else if (resID != 0) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Without this, density scaling would change the drawable's pixel size.
			options.inScaled = false;
			bitmap = BitmapFactory.decodeResource(context.getResources(), resID, options);
		} else {
			bitmap = BitmapFactory.decodeFile(path);
		}
		if (bitmap == null) {
			SysLog.writeD("Couldn't load texture %s", path);
			return null;
		}
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();
		// GL ES 2.0 repeats only power-of-two textures; others must clamp to be complete.
		final boolean clamp = Integer.bitCount(w) != 1 || Integer.bitCount(h) != 1;
		// createTexture leaves the new texture bound, so texImage2D fills it.
		final int id = createTexture(clamp);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL holds its own copy of the pixels after the upload, so the bitmap can be freed.
		bitmap.recycle();
		final TextureInfo info = new TextureInfo(id, GLES20.GL_TEXTURE_2D, w, h, w, h, false);
		// With no mipmaps, the minification filter must not use them. GL's default filter does,
		// which would leave the texture incomplete.
		setFilters(info);
		// This replaces any texture already kept under the name and frees the old one.
		keep(path, info);
		return info;
	}

	/**
	 * Makes a texture and has loader fill it (bound to GL_TEXTURE_2D), kept under name.
	 * Returns null, freeing the texture, when the loader gives no info.
	 */
	public TextureInfo loadTextureFromETC1Texture(String name, boolean clamp, TextureLoaderETC1 loader) {
		// The texture is created and bound before the loader runs, so the loader uploads into it.
		final int id = createTexture(clamp);
		final TextureInfo info = loader.load(name, GLES20.GL_TEXTURE_2D, false);
		if (info == null) {
			SysLog.writeD("%s texture %s could not be loaded", loader.kind, name);
			GL20.gl.glDeleteTextures(1, new int[] { id }, 0);
			return null;
		}
		info.glID = id;
		setFilters(info);
		keep(name, info);
		return info;
	}

	public TextureInfo getTextureInfo(String name) {
		return textures.get(name);
	}

	/** Frees every texture; later binds load them again. */
	public void unload() {
		for (TextureInfo info : textures.values()) {
			GL20.gl.glDeleteTextures(1, new int[] { info.glID }, 0);
		}
		textures.clear();
	}

	public void unload(String name) {
		final TextureInfo info = textures.remove(name);
		if (info != null) {
			GL20.gl.glDeleteTextures(1, new int[] { info.glID }, 0);
		}
	}

	private int createTexture(boolean clamp) {
		final int[] ids = new int[1];
		GL20.gl.glGenTextures(1, ids, 0);
		GL20.gl.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
		final int wrap = clamp ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
		GL20.gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GL20.gl.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		return ids[0];
	}

	private void setFilters(TextureInfo info) {
		GL20.gl.glTexParameteri(info.glType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GL20.gl.glTexParameteri(info.glType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	}

	private void keep(String name, TextureInfo info) {
		final TextureInfo old = textures.put(name, info);
		// Keeping the same texture again under its name must not delete it.
		if (old != null && old.glID != info.glID) {
			GL20.gl.glDeleteTextures(1, new int[] { old.glID }, 0);
		}
	}

	/** Opens the image to decode; called twice, once for its size and once for its pixels. */
	private interface ImageSource {
		InputStream open() throws IOException;
	}

	/**
	 * Decodes the image scaled down, keeping its proportions, until neither side is over
	 * MAX_TEXTURE_DIMENSION. Returns null when it does not decode.
	 */
	private static Bitmap getSizedArbitraryBitmap(ImageSource source) throws IOException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = source.open();
		try { BitmapFactory.decodeStream(in, null, options); } finally { in.close(); }
		// A failed bounds decode leaves the size at zero or below. That means the data is not an
		// image.
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;
		// Halve while decoding as long as a side stays over the limit, then scale the rest exactly.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Example: for 3000x2000, 3000/2 ≥ 1024 gives a sample size of 2, and 3000/4 < 1024 stops
		// the loop. The decode is 1500x1000, then scaled by 1024/1500 to 1024x683.
		while (options.outWidth / (options.inSampleSize * 2) >= MAX_TEXTURE_DIMENSION || options.outHeight / (options.inSampleSize * 2) >= MAX_TEXTURE_DIMENSION) {
			options.inSampleSize *= 2;
		}
		in = source.open();
		Bitmap bitmap;
		try { bitmap = BitmapFactory.decodeStream(in, null, options); } finally { in.close(); }
		if (bitmap == null) return null;
		// Capped at 1, so images that are already small are never enlarged.
		final float scale = Math.min(1.0f, MAX_TEXTURE_DIMENSION / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (scale < 1.0f) {
			// A side never rounds down to 0 px, even for a very thin image.
			final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		return bitmap;
	}

	/** The image file at path, sized for a texture. */
	public static Bitmap getSizedArbitraryBitmap(final String path) throws IOException {
		return getSizedArbitraryBitmap(new ImageSource() {
			public InputStream open() throws IOException { return new FileInputStream(path); }
		});
	}

	/** The image file of a file URI, sized for a texture. */
	public static Bitmap getSizedArbitraryBitmapFromUri(Uri uri) throws IOException {
		// getPath makes sense only for file URIs; content URIs go through
		// getSizedArbitraryBitmapFromContent.
		return getSizedArbitraryBitmap(uri.getPath());
	}

	/** The image a content provider gives for uri, sized for a texture. */
	public static Bitmap getSizedArbitraryBitmapFromContent(final Context context, final Uri uri) throws IOException {
		return getSizedArbitraryBitmap(new ImageSource() {
			public InputStream open() throws IOException { return context.getContentResolver().openInputStream(uri); }
		});
	}

	/** Stores the image file at path, sized for a texture, under the cache key. */
	public static void copyImageToCache(Context context, String path, String key) {
		try { copyBitmapToCache(context, getSizedArbitraryBitmap(path), key, true); }
		catch (IOException e) { SysLog.writeD("Couldn't cache image %s", path); }
	}

	public static void copyImageUriToCache(Context context, Uri uri, String key) {
		try { copyBitmapToCache(context, getSizedArbitraryBitmapFromUri(uri), key, true); }
		catch (IOException e) { SysLog.writeD("Couldn't cache image %s", uri); }
	}

	public static void copyImageContentToCache(Context context, Uri uri, String key) {
		try { copyBitmapToCache(context, getSizedArbitraryBitmapFromContent(context, uri), key, true); }
		catch (IOException e) { SysLog.writeD("Couldn't cache image %s", uri); }
	}

	/**
	 * Stores the bitmap as a PNG under the cache key, a file in the app's files that
	 * loadTextureFromPath(key) loads.
	 */
	public static void copyBitmapToCache(Context context, Bitmap bitmap, String key) {
		copyBitmapToCache(context, bitmap, key, false);
	}

	private static void copyBitmapToCache(Context context, Bitmap bitmap, String key, boolean recycle) {
		if (bitmap == null) {
			SysLog.writeD("Couldn't cache image %s", key);
			return;
		}
		try {
			// The key is used as a file name in the app's files, so it must not contain a path
			// separator. An existing file of that name is overwritten.
			final FileOutputStream out = context.openFileOutput(key, Context.MODE_PRIVATE);
			try { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); } finally { out.close(); }
		} catch (IOException e) {
			SysLog.writeD("Couldn't cache image %s", key);
		}
		// Only bitmaps decoded here are recycled; a bitmap from the caller stays usable.
		if (recycle) bitmap.recycle();
	}

	public static void deleteCachedImage(Context context, String key) {
		// A texture already loaded from this key stays loaded until it is unloaded by name.
		context.deleteFile(key);
	}
}
