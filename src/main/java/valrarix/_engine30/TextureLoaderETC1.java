package valrarix._engine30;

/**
 * Fills the bound texture with an ETC1 image (PKM data); subclasses read it from their own source.
 * kind names the loader in log lines.
 */
public abstract class TextureLoaderETC1 {
	/**
	 * TextureManager puts this at the start of the log line when a load fails.
	 */
	protected final String kind;

	public TextureLoaderETC1(String kind) {
		this.kind = kind;
	}

	/**
	 * Uploads level 0 of the ETC1 image name into the texture bound to type; ETC1 data holds no
	 * mipmaps, so mipmaps is not used. Returns null when it cannot be read.
	 */
	public abstract TextureManager.TextureInfo load(String name, int type, boolean mipmaps);
}
