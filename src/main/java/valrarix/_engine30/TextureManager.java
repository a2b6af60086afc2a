package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.util.HashMap;

/**
 * Loads textures into the current GL context and keeps them by name. A name is a drawable
 * resource name or, when no drawable has that name, an image file path.
 */
public class TextureManager {
	// GL enums
	private static final int GL_TEXTURE_2D = 3553;
	private static final int GL_TEXTURE_MIN_FILTER = 10241;
	private static final int GL_TEXTURE_MAG_FILTER = 10240;
	private static final int GL_TEXTURE_WRAP_S = 10242;
	private static final int GL_TEXTURE_WRAP_T = 10243;
	private static final int GL_LINEAR = 9729;
	private static final int GL_LINEAR_MIPMAP_LINEAR = 9987;
	private static final int GL_REPEAT = 10497;
	private static final int GL_CLAMP_TO_EDGE = 33071;

	/**
	 * A loaded texture: its GL name and target, the size of the texture and of the image region
	 * in it (an image scaled to a power-of-two texture keeps its own size there), and whether
	 * it has mipmaps.
	 */
	public static class TextureInfo {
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
			info = loadTextureFromPath(name);
		}
		if (info != null) {
			GL20.gl.glBindTexture(info.glType, info.glID);
		} else {
			GL20.gl.glBindTexture(GL_TEXTURE_2D, 0);
		}
	}

	/**
	 * Loads the drawable resource of that name, or else the image file at that path, as an RGBA
	 * texture kept under name. Returns null (and logs) when neither decodes.
	 */
	public TextureInfo loadTextureFromPath(String path) {
		final Bitmap bitmap;
		final int resID = context.getResources().getIdentifier(path, "drawable", context.getPackageName());
		if (resID != 0) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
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
		final int id = createTexture(clamp);
		GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		final TextureInfo info = new TextureInfo(id, GL_TEXTURE_2D, w, h, w, h, false);
		setFilters(info);
		keep(path, info);
		return info;
	}

	/**
	 * Makes a texture and has loader fill it (bound to GL_TEXTURE_2D), kept under name.
	 * Returns null, freeing the texture, when the loader gives no info.
	 */
	public TextureInfo loadTextureFromETC1Texture(String name, boolean clamp, TextureLoaderETC1 loader) {
		final int id = createTexture(clamp);
		final TextureInfo info = loader.load(name, GL_TEXTURE_2D, false);
		if (info == null) {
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
		GL20.gl.glBindTexture(GL_TEXTURE_2D, ids[0]);
		final int wrap = clamp ? GL_CLAMP_TO_EDGE : GL_REPEAT;
		GL20.gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrap);
		GL20.gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrap);
		return ids[0];
	}

	private void setFilters(TextureInfo info) {
		GL20.gl.glTexParameteri(info.glType, GL_TEXTURE_MIN_FILTER, info.mipmapped ? GL_LINEAR_MIPMAP_LINEAR : GL_LINEAR);
		GL20.gl.glTexParameteri(info.glType, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
	}

	private void keep(String name, TextureInfo info) {
		final TextureInfo old = textures.put(name, info);
		if (old != null && old.glID != info.glID) {
			GL20.gl.glDeleteTextures(1, new int[] { old.glID }, 0);
		}
	}
}
