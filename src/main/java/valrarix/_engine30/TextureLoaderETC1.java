package valrarix._engine30;

import android.opengl.ETC1Util;
import android.opengl.GLES20;

import java.io.InputStream;

/**
 * Fills the bound texture with an ETC1 image (PKM data). This base loader reads the raw resource
 * of the texture's name; subclasses read other sources. kind names the loader in log lines.
 */
public class TextureLoaderETC1 {
	protected final String kind;

	public TextureLoaderETC1(String kind) {
		this.kind = kind;
	}

	/**
	 * Uploads level 0 of the ETC1 image name into the texture bound to type; ETC1 data holds no
	 * mipmaps, so mipmaps is not used. Returns null (and logs) when it cannot be read.
	 */
	public TextureManager.TextureInfo load(String name, int type, boolean mipmaps) {
		final int resID = AppContext.getResources().getIdentifier(name, "raw", AppContext.getContext().getPackageName());
		if (resID == 0) {
			SysLog.writeD("%s: no ETC1 resource %s", kind, name);
			return null;
		}
		try {
			final InputStream in = AppContext.getResources().openRawResource(resID);
			try {
				final ETC1Util.ETC1Texture texture = ETC1Util.createTexture(in);
				ETC1Util.loadTexture(type, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, texture);
				final int w = texture.getWidth();
				final int h = texture.getHeight();
				return new TextureManager.TextureInfo(0, type, w, h, w, h, false);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			SysLog.writeD("%s: couldn't load ETC1 texture %s: %s", kind, name, e);
			return null;
		}
	}
}
