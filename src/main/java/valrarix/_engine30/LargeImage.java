/*
 * Splits an image too large for one GL texture into a grid of tiles, compresses each tile to ETC1
 * and stores it in app-private files, then uploads tiles on demand as GL textures through a
 * TextureManager. The constructor restores size, grid and per-tile dimensions from any existing
 * cache config, trying the version 2 file first and then the version 1 file. A caller sets row and
 * column limits, then a data source (content Uri, URL or file path), which measures the image and
 * computes the grid. cacheImage then decodes each region through DataAccess, scales it to
 * power-of-two sides, packs it as RGB bytes, compresses it and writes the tile file, and writes
 * the config file last. load, bind and getTextureInfo lazily create per-tile loaders that read
 * those files back, sharing version and imageDimensions with the caching path.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.ETC1Util;
import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * LargeImage - The LargeImage manages the loading of large image textures in openGL ES 2.0.
 * Images are loaded in from a local file or URL and broken up into as many sub-images as is needed for maximum texture
 * size support.
 *
 */

@SuppressLint("NewApi")
public class LargeImage
{
    /**
     * Default tile side limit returned by getMaxTextureDimension; it bounds both the grid computed
     * in initDataSource and the power-of-two sizes chosen in DataAccess.
     */
    private final static int MAX_TEXTURE_DIMENSION = 1024;
    /**
     * Version 1 names: one config file for the whole image plus a config file and an image file
     * per tile.
     */
    private final static String CONFIG_FILE_FORMAT = "largeimage_%s_config";                            // Format String (Filename)
    private final static String IMAGE_CONFIG_FILE_FORMAT = "largeimage_%s_%d_%d_config";                // Format String (Filename, Row, Column)
    private final static String IMAGE_FILE_FORMAT = "largeimage_%s_%d_%d";                              // Format String (Filename, Row, Column)
    /**
     * Version 2 names: one config file that also holds every tile's dimensions, plus one image
     * file per tile.
     */
    private final static String CONFIG_FILE_V2_FORMAT = "%s_largeimage";                                // Format String (Filename)
    private final static String IMAGE_FILE_V2_FORMAT = "%s_largeimage_%d_%d";                           // Format String (Filename, Row, Column)
    /**
     * Version written into new caches; loadFromCache drops the version field to 1 when only a
     * version 1 config exists, and every file name and layout then follows that field.
     */
    private final static int VERSION = 2;

    /**
     * OnCacheProgressUpdatedListener - When passed into cacheImage() this listener will call
     * onCacheProgressUpdated() reporting caching progress.
     */
    public static interface OnCacheProgressUpdatedListener
    {
        /**
         * Progress runs from 0 to 1 over the whole cacheImage call and is reported on the calling
         * thread.
         */
        public void onCacheProgressUpdated(float progress);
    }

    /**
     * Selects the file name formats and config layout for caching, loading, unloading and
     * deleting.
     */
    private int version = VERSION;                // Data version of the cached images

    private final String name;                   	// Name of texture.

    /**
     * Zero means no limit; the limits only take effect in the next initDataSource.
     */
    private int maxRows = 0;                     	// Max rows the texture will me updated into
    private int maxColumns = 0;                  	// Max columns the texture will me updated into

    /**
     * A value above zero replaces the computed count outright, ignoring both the texture limit and
     * maxRows.
     */
    private int fixedRows = 0;
    private int fixedColumns = 0;

    /**
     * Stays null until a set*DataSource call; without it cacheImage writes nothing and returns
     * false, but cached tiles can still be loaded.
     */
    private DataAccess dataAccess = null;        	// Object that handles getting data to build texture rows and columns

    private int width = 0;                       	// Image width
    private int height = 0;                      	// Image height

    /**
     * Both grid counts start at 1 and are either read from the cache config or recomputed by
     * initDataSource.
     */
    private int imageRowDimension = 1;           	// Number of image rows
    private int imageColumnDimension = 1;        	// Number of image columns

    /**
     * Indexed [column][row], created lazily by load and dropped by initDataSource.
     */
    private LargeImagePartInfo [][] infos = null;   // Information about each sub image
    /**
     * Indexed [column][row]; each entry is power-of-two texture width and height followed by the
     * source region width and height. Filled by saveRegion or loadFromCache and read by the
     * version 2 loader.
     */
    private int [][][] imageDimensions = null;      // Texture and region dimensions of each sub image

    /**
     * LargeImage - Create a new LargeImage
     * 
     * @param name Unique identifier for texture
     * 
     */
    public LargeImage(String name)
    {
        this.name = name;

        // The region decoding used by every DataAccess relies on BitmapRegionDecoder, which needs
        // API 10, so older devices fail before any cache read.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
            throw new RuntimeException("LargeImage requires SDK 10 or better!");

        // Restores a previous cache so tiles can be loaded without setting a data source again.
        loadFromCache();
    }


    /**
     * getName - Get the common name for each sub image
     * @return Common name for all of the sub images
     */
    public String getName()
    {
        return name;
    }


    /**
     * getWidth - Get the width of the original texture
     * @return Width of the original texture
     */
    public int getWidth()
    {
        return width;
    }


    /**
     * getHeight - Get the height of the original texture
     * @return Heigh of the original texture
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * getImageRowDimensions - Get the number of rows
     * @return Number of rows
     */
    public int getImageRowDimension()
    {
        return imageRowDimension;
    }

    /**
     * getImageColumnDimensions - Get the number columns
     * @return Number of columns
     */
    public int getImageColumnDimension()
    {
        return imageColumnDimension;
    }


    /**
     * setMaxDimensions - Set the limit when auto calculating optimum rows and columns
     *
     * @param rows Maximum number of rows
     * @param columns Maximum number of columns
     *
     */
    public void setMaxDimensions(int rows, int columns)
    {
        // Call before setting a data source, since the grid is computed only there.
        maxRows = rows;
        maxColumns = columns;
    }

    /**
     * setFixedDimensions - Force row or column dimensions
     *
     * @param fixedRows Required number of rows
     * @param fixedColumns Required number of columns
     *
     */
    public void setFixedDimensions(int fixedRows, int fixedColumns)
    {
        // Fixed counts take precedence over the maxima set by setMaxDimensions.
        this.fixedRows = fixedRows;
        this.fixedColumns = fixedColumns;
    }

    /**
     * setContentDataSource - Set the LargeImage data source to the android content manager
     * 
     * @param context Context used to load content
     * @param uri Uri of content including scheme and path
     * 
     */
    public void setContentDataSource(Context context, Uri uri)
    {
        // Each data source setter replaces the current source and recomputes width, height and
        // grid.
        initDataSource(new ContentAccess(context, uri));
    }


    /**
     * setUriDataSource - Set the LargeImage data source to a URI (HTTP, Web)
     * 
     * @param uri URI including scheme, domain, and path
     * 
     */
    public void setUriDataSource(Uri uri)
    {
        initDataSource(new UriAccess(uri));
    }


    /**
     * setPathDataSource - Set the LargeImage data source to a local disk file
     * 
     * @param path Absolute path to local file
     * 
     */
    public void setPathDataSource(String path)
    {
        initDataSource(new PathAccess(path));
    }


    /**
     * bind - Load and bind the given image within the texture
     * 
     * @param textureManager Texture manager
     * @param row Row within texture
     * @param column Column within texture
     * 
     */
    public void bind(TextureManager textureManager, int row, int column)
    {
        // Out-of-range indices make the call a no-op rather than an error.
        if(row >= 0 && row <= imageRowDimension - 1
                && column >= 0 && column <= imageColumnDimension - 1)
        {
            // Ensures the tile has been handed to the texture manager before its info is looked up
            // under the same key.
            load(textureManager, row, column);

            TextureManager.TextureInfo textureInfo = null;
            if(version == 1)
                textureInfo = textureManager.getTextureInfo(String.format(Locale.US, IMAGE_FILE_FORMAT, name, row, column));
            else
                textureInfo = textureManager.getTextureInfo(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, row, column));

           // Binds using the GL target type and ID the texture manager recorded for this tile.
           GL20.gl.glBindTexture(textureInfo.glType, textureInfo.glID);
        }
    }


    /**
     * getTextureInfo - Load and get the TextureInfo structure for an image within the texture
     * 
     * @param textureManager Texture manager
     * @param row Row within texture
     * @param column Column within texture
     */
    public TextureManager.TextureInfo getTextureInfo(TextureManager textureManager, int row, int column)
    {
        TextureManager.TextureInfo textureInfo = null;

        // Returns null for an out-of-range tile.
        if(row >= 0 && row <= imageRowDimension - 1
                && column >= 0 && column <= imageColumnDimension - 1)
        {
            load(textureManager, row, column);

            if(version == 1)
                textureInfo = textureManager.getTextureInfo(String.format(Locale.US, IMAGE_FILE_FORMAT, name, row, column));
            else
                textureInfo = textureManager.getTextureInfo(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, row, column));
        }

        return textureInfo;
    }


    /**
     * cacheImage - Break apart the image into the appropriate number of images and
     * save them to private files
     *
     */
    public void cacheImage()
    {
        // The success flag from the listener overload is discarded here.
        cacheImage(null);
    }

    /**
     * cacheImage - Break apart the image into the appropriate number of images and
     * save them to private files
     *
     * @param listener Used to report progress
     *
     */
    public boolean cacheImage(OnCacheProgressUpdatedListener listener)
    {
        boolean cacheSuccessful = false;

        if(listener != null)
            listener.onCacheProgressUpdated(0.0f);

        // Starts as whether a source exists, so with no source the loops and the config write are
        // both skipped.
        boolean success = dataAccess != null;
        if(dataAccess != null)
        {
            // One progress segment per tile plus one extra, so tiles fill tiles/(tiles+1) of the
            // range. Example: 2 rows by 3 columns gives 7 segments, and the tile at x=1, y=1
            // starts at (2*1+1)/7 = 3/7.
            int segments = imageColumnDimension * imageRowDimension + 1;

            int columnOffset = 0;

            int w, h;

            // Reallocated at the current grid so saveRegion can record each tile's sizes.
            imageDimensions = new int [imageColumnDimension][imageRowDimension][4];     // [Texture Width, Texture Height, Region Width, Region Height]

            // The label lets a failed tile end both loops at once.
            columnLoop:
            for(int x = 0; x < imageColumnDimension; x++)
            {
                // Tile width is the ceiling share of the width. Example: width 2500 over 3 columns
                // gives 834, so the columns are 834, 834 and 832 after the clamp below.
                w = (int)Math.ceil(width / (float)imageColumnDimension);
                int rowOffset = 0;

                for(int y = 0; y < imageRowDimension; y++)
                {
                    // Height is recomputed for every row because the clamp below may have shrunk
                    // it on the previous row.
                    h = (int)Math.ceil(height / (float)imageRowDimension);

                    // The last column or row gets only the pixels that remain, keeping the regions
                    // inside the image.
                    if(w > this.width - columnOffset)
                        w = this.width - columnOffset;

                    if(h > this.height - rowOffset)
                        h = this.height - rowOffset;

                    // Rows are passed as y and columns as x; the base progress matches the tile's
                    // slot in the segment count.
                    success = saveRegion(y, x, w, h, columnOffset, rowOffset, listener,
                            (imageRowDimension * x + y) / (float)segments, 1.0f / (float)segments);

                    // Offsets advance by the clamped size, so the regions tile the image with no
                    // gap or overlap.
                    rowOffset += h;

                    if(listener != null)
                        listener.onCacheProgressUpdated((imageRowDimension * x + y + 1) / (float)segments);

                    // Stopping at the first failure leaves success false, so the config file that
                    // completes the cache is not written.
                    if(!success)
                    {
                        break columnLoop;
                    }
                }

                // Advanced after all rows of a column, using that column's clamped width.
                columnOffset += w;
            }
        }

        // Dump config file
        if(success)
        {
            // The config file is written only after every tile is saved, so its presence is what
            // loadFromCache treats as a usable cache.
            DataOutputStream dos = null;
            FileOutputStream fos = null;

            try
            {
                // Write row and column values to finalize caching process
                if(version == 1)
                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, CONFIG_FILE_FORMAT, name), Context.MODE_PRIVATE);
                else
                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, CONFIG_FILE_V2_FORMAT, name), Context.MODE_PRIVATE);

                dos = new DataOutputStream(fos);

                // Version 1 stores four ints. Version 2 prefixes the version and then adds four
                // ints per tile, rows outer and columns inner, the same order loadFromCache reads.
                if(version == 1)
                {
                    dos.writeInt(width);
                    dos.writeInt(height);
                    dos.writeInt(imageRowDimension);
                    dos.writeInt(imageColumnDimension);
                }
                else
                {
                    dos.writeInt(version);

                    dos.writeInt(width);
                    dos.writeInt(height);
                    dos.writeInt(imageRowDimension);
                    dos.writeInt(imageColumnDimension);

                    // This loop order must stay in step with the read loop in loadFromCache, or
                    // the tile sizes would be read into the wrong cells.
                    for (int y = 0; y < imageRowDimension; y++)
                    {
                        for (int x = 0; x < imageColumnDimension; x++)
                        {
                            dos.writeInt(imageDimensions[x][y][0]);
                            dos.writeInt(imageDimensions[x][y][1]);
                            dos.writeInt(imageDimensions[x][y][2]);
                            dos.writeInt(imageDimensions[x][y][3]);
                        }
                    }
                }

                // Any exception while writing skips this line and is swallowed, so the method
                // returns false.
                cacheSuccessful = true;
            }
            catch (Exception e)
            {
            }
            finally
            {
                // Closing the DataOutputStream also closes the file stream under it, so only one
                // of the two is closed.
                if(dos != null)
                {
                    try {dos.close();} catch(Exception e) {}
                }
                else if(fos != null)
                {
                    try {fos.close();} catch(Exception e) {}
                }
            }
        }

        // The final report of 1.0 is sent whether or not caching succeeded.
        if(listener != null)
            listener.onCacheProgressUpdated(1.0f);

        return cacheSuccessful;
    }


    /**
     * load - Load all cached image into the texture
     * 
     * @param textureManager TextureManager used to load the texture
     * 
     */
    public void load(TextureManager textureManager)
    {
        // Loads every tile without clamping texture coordinates.
        load(textureManager, false);
    }


    /**
     * load - Load all cached image into the texture
     * 
     * @param textureManager TextureManager used to load the texture
     * @param clamp Clamp texture coordinates
     * 
     */
    public void load(TextureManager textureManager, boolean clamp)
    {
        // Visits every tile row by row; each tile is uploaded only once until unload.
        for(int y = 0; y < imageRowDimension; y++)
        {
            for(int x = 0; x < imageColumnDimension; x++)
            {
                load(textureManager, y, x, clamp);
            }
        }
    }

    /**
     * load - Load the individual cached sub image
     * 
     * @param textureManager Texture manager used to cache texture
     * @param row Row of sub image
     * @param column Column of sub image
     *
     */
    public void load(TextureManager textureManager, int row, int column)
    {
        // Same as the clamping overload with clamp false.
        load(textureManager, row, column, false);
    }

    /**
     * load - Load the individual cached sub image
     * 
     * @param textureManager Texture manager used to cache texture
     * @param row Row of sub image
     * @param column Column of sub image
     * @param clamp Clamp texture coordinates
     *
     */
    public void load(TextureManager textureManager, int row, int column, boolean clamp)
    {
        // The part info array is created lazily at the current dimensions. A new data source
        // drops it, so it never outlives a change of dimensions.
        if(infos == null || infos[column][row] == null)
        {
            if(infos == null)
                infos = new LargeImagePartInfo [imageColumnDimension][imageRowDimension];

            // One part info per tile pairs that tile's loader with a loaded flag.
            infos[column][row] = new LargeImagePartInfo();
            // The loader reads back this tile's files using the name, row and column given here.
            infos[column][row].loaderETC1 = new TextureLoaderLargeImageETC1(name, row, column);
        }

        // The flag keeps a tile from being requested again; unload clears it.
        if(!infos[column][row].loaded)
        {
            // The key is the same tile name that bind, getTextureInfo and unload format, and the
            // tile's own loader is passed along to read the ETC1 data.
            if(version == 1)
                textureManager.loadTextureFromETC1Texture(String.format(Locale.US, IMAGE_FILE_FORMAT, name, row, column), clamp, infos[column][row].loaderETC1);
            else
                textureManager.loadTextureFromETC1Texture(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, row, column), clamp, infos[column][row].loaderETC1);

            // Marks the tile so later calls skip it until unload resets the flag.
            infos[column][row].loaded = true;
        }
    }


    /**
     * unload - 	Unload all sub images from their respective TextureManager.
     * 
     * @param textureManager Texture manager used to load the textures
     * 
     */
    public void unload(TextureManager textureManager)
    {
        // Unloads every tile of the current grid by the same name used to load it.
        for(int y = 0; y < imageRowDimension; y++)
        {
            for(int x = 0; x < imageColumnDimension; x++)
            {
                if(version == 1)
                    textureManager.unload(String.format(Locale.US, IMAGE_FILE_FORMAT, name, y, x));
                else
                    textureManager.unload(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, y, x));

                // Part infos may not exist yet when nothing was loaded, hence the null checks.
                if(infos != null && infos[x][y] != null)
                    infos[x][y].loaded = false;
            }
        }
    }


    /**
     * deleteCache - 	Delete all data associated with the given data source.
     * 
     */
    public void deleteCache()
    {
        // Deleting the config first means a later constructor no longer finds this cache, even if
        // a tile deletion below fails.
        if(version == 1)
            AppContext.getContext().deleteFile(String.format(Locale.US, CONFIG_FILE_FORMAT, name));
        else
            AppContext.getContext().deleteFile(String.format(Locale.US, CONFIG_FILE_V2_FORMAT, name));

        // Tiles are deleted across the current grid, using the current version's file names.
        for(int y = 0; y < imageRowDimension; y++)
        {
            for(int x = 0; x < imageColumnDimension; x++)
            {
                deleteCachedImage(y, x);
            }
        }
    }

    // Override this function to return the max texture size supported on the current device. Defaults to 1024
    protected int getMaxTextureDimension()
    {
        // Subclasses may return a different limit; both the grid and the power-of-two sizes follow
        // it.
        return MAX_TEXTURE_DIMENSION;
    }

    /**
     * Stores the source, forgets per-tile loaders and measures the image to size the grid; version
     * and imageDimensions are left as they are.
     */
    protected final void initDataSource(DataAccess dataAccess)
    {
        this.dataAccess = dataAccess;
        // Per-tile loaders are rebuilt at the new grid the next time a tile is loaded.
        infos = null;

        if(this.dataAccess != null)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // getDimensions fills outWidth and outHeight; PathAccess reports them already swapped
            // for rotated images.
            if(this.dataAccess.getDimensions(options))
            {
                width = options.outWidth;
                height = options.outHeight;

                // Fixed counts skip the size search entirely.
                if(fixedRows > 0)
                {
                    imageRowDimension = fixedRows;
                }
                else
                {
                    // Adds rows until every row fits the maximum texture dimension. When maxRows
                    // is set, the count stops once it would exceed maxRows.
                    for(imageRowDimension = 1; height / imageRowDimension > getMaxTextureDimension(); )
                    {
                        // The search uses integer division. Example: height 2500 with limit 1024
                        // gives 2500, then 1250, then 833, so 3 rows. With maxRows 2 the count
                        // backs off to 2 rows of 1250, which DataAccess later downsamples. Height
                        // 2049 stops at 2 rows because 2049/2 is 1024.
                        ++imageRowDimension;

                        // Check if we have set a requirement for dimensions later
                        if(maxRows > 0)
                        {
                            if(imageRowDimension > maxRows)
                            {
                                --imageRowDimension;
                                break;
                            }
                        }
                    }
                }

                if(fixedColumns > 0)
                {
                    imageColumnDimension = fixedColumns;
                }
                else
                {
                    // Columns follow the same rule as rows, with maxColumns as the cap.
                    for(imageColumnDimension = 1; width / imageColumnDimension > getMaxTextureDimension(); )
                    {
                        ++imageColumnDimension;

                        // Check if we have set a requirement for dimensions later
                        if(maxColumns > 0)
                        {
                            if(imageColumnDimension > maxColumns)
                            {
                                --imageColumnDimension;
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                // A source that cannot be measured leaves an empty 1 by 1 grid.
                width = 0;
                height = 0;

                imageRowDimension = 1;
                imageColumnDimension = 1;
            }
        }
    }

    /**
     * Version 1 keeps a separate size file per tile, so both files are deleted; version 2 keeps
     * those sizes in the shared config file.
     */
    protected void deleteCachedImage(int row, int col)
    {
        if(version == 1)
        {
            AppContext.getContext().deleteFile(String.format(Locale.US, IMAGE_CONFIG_FILE_FORMAT, name, row, col));
            AppContext.getContext().deleteFile(String.format(Locale.US, IMAGE_FILE_FORMAT, name, row, col));
        }
        else
        {
            AppContext.getContext().deleteFile(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, row, col));
        }
    }

    /**
     * Runs from the constructor; on any failure the object ends up empty with the current version,
     * 1 by 1 grid and zero size.
     */
    private void loadFromCache()
    {
        DataInputStream dis = null;
        FileInputStream fis = null;

        try
        {
            // Version 2 is assumed first and only changed when its config file is missing.
            version = VERSION;

            try
            {
                // Try to read version 2 data file
                fis = AppContext.getContext().openFileInput(String.format(Locale.US, CONFIG_FILE_V2_FORMAT, name));
            }
            catch (FileNotFoundException fnfe)
            {
                // Could not load version 2 data file so try version 1 file
                fis = AppContext.getContext().openFileInput(String.format(Locale.US, CONFIG_FILE_FORMAT, name));
                // Set only after the version 1 file opens; if that open also fails, the outer
                // catch resets everything.
                version = 1;
            }

            // Both layouts are plain big-endian ints as written by cacheImage.
            dis = new DataInputStream(fis);

            if (version == 1)
            {
                width = dis.readInt();
                height = dis.readInt();
                imageRowDimension = dis.readInt();
                imageColumnDimension = dis.readInt();
            }
            else
            {
                // The version 2 config starts with its version, which overwrites the assumed
                // value.
                version = dis.readInt();

                width = dis.readInt();
                height = dis.readInt();
                imageRowDimension = dis.readInt();
                imageColumnDimension = dis.readInt();

                // The array is sized from the grid just read, before the per-tile sizes are read
                // into it.
                imageDimensions = new int[imageColumnDimension][imageRowDimension][4];
                for (int y = 0; y < imageRowDimension; y++)
                {
                    for (int x = 0; x < imageColumnDimension; x++)
                    {
                        imageDimensions[x][y][0] = dis.readInt();
                        imageDimensions[x][y][1] = dis.readInt();
                        imageDimensions[x][y][2] = dis.readInt();
                        imageDimensions[x][y][3] = dis.readInt();
                    }
                }
            }
        } catch (Exception e)
        {
            // A missing, truncated or unreadable config all land here.
            version = VERSION;

            width = 0;
            height = 0;

            imageRowDimension = 1;
            imageColumnDimension = 1;

            // A 1 by 1 array keeps the version 2 loader's [0][0] lookup in range for the empty
            // state.
            imageDimensions = new int [imageColumnDimension][imageRowDimension][4];     // [Width, Height, Image Width, Image Height]
        } finally
        {
            // Closing the data stream also closes the file stream under it.
            if(dis != null)
            {
                try {dis.close();} catch(Exception e) {}
            }
            else if(fis != null)
            {
                try {fis.close();} catch(Exception e) {}
            }
        }
    }

    /**
     * Saves one tile and returns true only when its ETC1 file was written. The tile's progress
     * segment is split in quarters: decode and scale, byte packing, compression, then file
     * writing.
     */
    private boolean saveRegion(int row, int column, int width, int height, int xOffset, int yOffset, OnCacheProgressUpdatedListener listener, float baseProgress, float progressSegment)
    {
        boolean saveSuccessful = false;

        FileOutputStream fos = null;
        DataOutputStream dos = null;

        try
        {
            // Width and height here are the source region size; the returned bitmap has
            // power-of-two sides and may be smaller.
            Bitmap bitmap = dataAccess.getPowerOfTwoBitmapForRegion(width, height, xOffset, yOffset, listener, baseProgress, progressSegment * 0.25f);
            if(listener != null)
                listener.onCacheProgressUpdated(baseProgress + progressSegment * 0.25f);

            if(bitmap != null)
            {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                Bitmap.Config bitmapConfig = bitmap.getConfig();
                int pixelSize;
                // ETC1 compression here takes 3-byte RGB pixels. ARGB_4444 and ALPHA_8 map to 2
                // and are rejected just below; any other config is read as 3 bytes.
                switch(bitmapConfig)
                {
                    case ARGB_8888:
                        pixelSize = 3;
                        break;

                    case RGB_565:
                        pixelSize = 3;
                        break;

                    case ARGB_4444:
                        pixelSize = 2;
                        break;

                    case ALPHA_8:
                        pixelSize = 2;
                        break;

                    default:
                        pixelSize = 3;
                        break;
                }

                // The throw is caught below, so the tile reports failure and cacheImage stops.
                if(pixelSize == 2)
                    throw new RuntimeException("Unsupported bitmap config [" + bitmapConfig.toString() + "]");

                // The buffer holds w*h*3 bytes in a direct native-order buffer, the form passed to
                // ETC1Util.
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(w * h * pixelSize);
                byteBuffer.order(ByteOrder.nativeOrder());

                byteBuffer.position(0);
                int color = 0;

                // sliceMax is a quarter of the height, at least 1, and is used to report progress
                // about four times per tile.
                for(int y = 0, sliceMax = Math.max(1, h / 4); y < h; y++)
                {
                    for(int x = 0; x < w; x++)
                    {
                        // getPixel returns packed ARGB; alpha is dropped and red, green and blue
                        // are stored in that order. Example: 0xFF336699 gives the bytes 0x33, 0x66
                        // and 0x99.
                        color = bitmap.getPixel(x, y);

                        byteBuffer.put((byte)((color >> 16) & 0xFF));
                        byteBuffer.put((byte)((color >> 8) & 0xFF));
                        byteBuffer.put((byte)(color & 0xFF));
                    }

                    // Progress is reported every sliceMax rows inside the second quarter. Example:
                    // h 512 gives sliceMax 128 and reports at rows 128, 256 and 384.
                    if(y != 0)
                    {
                        if(y % sliceMax == 0 && listener != null)
                            listener.onCacheProgressUpdated(baseProgress + progressSegment * 0.25f + progressSegment * 0.25f * (y / (float)h));
                    }
                }

                if(listener != null)
                    listener.onCacheProgressUpdated(baseProgress + progressSegment * 0.5f);

                byteBuffer.position(0);

                // The stride is one packed row, w*3 bytes, since the rows have no padding.
                ETC1Util.ETC1Texture texture = ETC1Util.compressTexture(byteBuffer, w, h, pixelSize, w * pixelSize);
                // The pixels now live in the compressed texture, so the bitmap is freed right
                // away.
                bitmap.recycle();

                if(listener != null)
                    listener.onCacheProgressUpdated(baseProgress + progressSegment * 0.75f);

                // Records the power-of-two texture size and the source region size; for version 2
                // these reach disk only when cacheImage writes the config.
                imageDimensions[column][row][0] = w;
                imageDimensions[column][row][1] = h;
                imageDimensions[column][row][2] = width;
                imageDimensions[column][row][3] = height;

                // Version 1 writes the tile's size file first and then reopens the stream for the
                // image file.
                if(version == 1)
                {
                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, IMAGE_CONFIG_FILE_FORMAT, name, row, column), Context.MODE_PRIVATE);

                    dos = new DataOutputStream(fos);
                    dos.writeInt(w);
                    dos.writeInt(h);
                    dos.writeInt(width);
                    dos.writeInt(height);
                    // Closing here also closes the size file's stream; nulling dos lets the
                    // finally block close the image file's stream instead.
                    dos.close();

                    dos = null;

                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, IMAGE_FILE_FORMAT, name, row, column), Context.MODE_PRIVATE);
                }
                else
                {
                    fos = AppContext.getContext().openFileOutput(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, name, row, column), Context.MODE_PRIVATE);
                }

                // ETC1Util writes the texture header and compressed data to the tile file.
                ETC1Util.writeTexture(texture, fos);

                saveSuccessful = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(dos != null)
            {
                try {dos.close();} catch(Exception e) {}
            }
            else if(fos != null)
            {
                try {fos.close();} catch(Exception e) {}
            }
        }

        System.gc();

        return saveSuccessful;
    }

    /**
     * Source of image data: subclasses supply measurement and raw region decoding, and the shared
     * method below turns a region into a power-of-two bitmap.
     */
    protected abstract class DataAccess
    {
        /**
         * Fills outWidth and outHeight in the given options and returns true only when both are
         * positive.
         */
        public abstract boolean getDimensions(BitmapFactory.Options options);

        /**
         * Decodes the given rectangle, in the image's upright coordinates, with the given options;
         * may return null.
         */
        protected abstract Bitmap getBitmapRegion(Rect region, BitmapFactory.Options options) throws IOException;

        /**
         * Downsamples while decoding until the region fits the limit, then scales to power-of-two
         * sides. Example with limit 1024: region 834x1250 needs sample size 2; if decoding gives
         * 417x625, the taller side becomes 512, the scale is 0.8192, and 341 wide rounds to 256,
         * giving 256x512. Returns null when decoding yields nothing.
         */
        public Bitmap getPowerOfTwoBitmapForRegion(int width, int height, int xOffset, int yOffset, OnCacheProgressUpdatedListener listener, float baseProgress, float progressSegmentLength) throws IOException
        {
            Rect region = new Rect(xOffset, yOffset, xOffset + width, yOffset + height);

            Bitmap bitmap = null;
            Bitmap bitmapOriginal = null;

            int sampleSize = 1;
            // Sample size rises by one until both halved sides fit, so 1250 tall needs 2.
            while(width / sampleSize > getMaxTextureDimension() || height / sampleSize > getMaxTextureDimension())
                ++sampleSize;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;

            bitmapOriginal = getBitmapRegion(region, options);

            if(bitmapOriginal != null)
            {
                if(listener != null)
                    listener.onCacheProgressUpdated(baseProgress + progressSegmentLength * 0.5f);

                int targetWidth = -1;
                int targetHeight = -1;

                float scale = 0;

                // The longer side picks its power of two first, and the other side follows the
                // same scale so the aspect ratio stays close.
                if(bitmapOriginal.getWidth() > bitmapOriginal.getHeight())
                {
                    targetWidth = closestPowerOfTwo(bitmapOriginal.getWidth(), getMaxTextureDimension());
                    scale = targetWidth / (float)bitmapOriginal.getWidth();
                    targetHeight = closestPowerOfTwo((int)(bitmapOriginal.getHeight() * scale), getMaxTextureDimension());
                }
                else
                {
                    targetHeight = closestPowerOfTwo(bitmapOriginal.getHeight(), getMaxTextureDimension());
                    scale = targetHeight / (float)bitmapOriginal.getHeight();
                    targetWidth = closestPowerOfTwo((int)(bitmapOriginal.getWidth() * scale), getMaxTextureDimension());
                }

                // A bitmap already at power-of-two sides is returned as is, without a copy.
                if(targetWidth != bitmapOriginal.getWidth() || targetHeight != bitmapOriginal.getHeight())
                {
                    bitmap =  Bitmap.createScaledBitmap(bitmapOriginal, targetWidth, targetHeight, true);

                    // The original is freed once the scaled copy exists.
                    bitmapOriginal.recycle();
                    bitmapOriginal = null;
                }
                else
                {
                    bitmap = bitmapOriginal;
                }
            }

            return bitmap;
        }

        /**
         * Tries the powers 1, 2, 4 and up through maxValue and keeps the one nearest to value. A
         * tie keeps the smaller, because the test is strict: 768 with max 1024 gives 512. A value
         * of 0 or less keeps the starting result 0.
         */
        protected final int closestPowerOfTwo(int value, int maxValue)
        {
            int power = 1;
            int result = 0;

            while(power <= maxValue)
            {
                int d2 = value - power;
                int d1 = value - result;

                if(Math.abs(d2) < Math.abs(d1))
                    result = power;

                power *= 2;
            }

            return result;
        }
    }

    /**
     * Reads through the content resolver and opens a new file descriptor on every call.
     */
    private class ContentAccess extends DataAccess
    {
        private final Context context;
        private final Uri uri;

        public ContentAccess(Context context, Uri uri)
        {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public boolean getDimensions(BitmapFactory.Options options)
        {
            // Change the options so that just the dimensions are fetched
            boolean justDecode = options.inJustDecodeBounds;
            // Bounds-only decoding reads the size without allocating pixels; the caller's flag is
            // restored afterwards.
            options.inJustDecodeBounds = true;
            boolean success = false;

            AssetFileDescriptor assetFileDescriptor = null;
            try
            {
                assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if(assetFileDescriptor != null)
                {
                    BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, options);
                    // A failed decode leaves non-positive sizes, so the positive checks report the
                    // failure.
                    success = options.outWidth > 0 && options.outHeight > 0;
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                if(assetFileDescriptor != null)
                {
                    try
                    {
                        assetFileDescriptor.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // Change options back to what they were
            options.inJustDecodeBounds = justDecode;

            return success;
        }

        @Override
        protected Bitmap getBitmapRegion(Rect region, BitmapFactory.Options options) throws IOException
        {
            Bitmap bitmap = null;

            AssetFileDescriptor assetFileDescriptor = null;
            try
            {
                assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");

                if(assetFileDescriptor != null)
                {
                    // A new region decoder is created for each tile and released right after its
                    // single region.
                    BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(assetFileDescriptor.getFileDescriptor(), true);
                    bitmap = bitmapRegionDecoder.decodeRegion(region, options);
                    // Only FileNotFoundException is caught; other IO errors propagate to
                    // saveRegion, which then reports the tile as failed.
                    bitmapRegionDecoder.recycle();
                }
            }
            catch (FileNotFoundException fnfe)
            {
            }
            finally
            {
                if(assetFileDescriptor != null)
                {
                    try
                    {
                        assetFileDescriptor.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            return bitmap;
        }
    }

    /**
     * Reads through java.net.URL, opening a new stream on every call, so the image is read again
     * for each tile.
     */
    private class UriAccess extends DataAccess
    {
        private final Uri uri;

        public UriAccess(Uri uri)
        {
            this.uri = uri;
        }

        @Override
        public boolean getDimensions(BitmapFactory.Options options)
        {
            // Change the options so that just the dimensions are fetched
            boolean justDecode = options.inJustDecodeBounds;
            options.inJustDecodeBounds = true;
            boolean success = false;

            InputStream inputStream = null;
            try
            {
                // The Uri text must parse as a java.net.URL; anything else lands in the catch and
                // reports failure.
                inputStream = new URL(uri.toString()).openStream();
                BitmapFactory.decodeStream(inputStream, null, options);
                success = options.outWidth > 0 && options.outHeight > 0;
            }
            catch (Exception e)
            {
            }
            finally
            {
                if(inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // Change options back to what they were
            options.inJustDecodeBounds = justDecode;

            return success;
        }

        @Override
        protected Bitmap getBitmapRegion(Rect region, BitmapFactory.Options options) throws IOException
        {
            Bitmap bitmap = null;

            InputStream inputStream = null;
            try
            {
                inputStream = new URL(uri.toString()).openStream();

                // MalformedURLException yields a null bitmap, while other IO errors propagate to
                // saveRegion.
                if(inputStream != null)
                {
                    BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(inputStream, true);
                    bitmap = bitmapRegionDecoder.decodeRegion(region, options);
                    bitmapRegionDecoder.recycle();
                }
            }
            catch (MalformedURLException mue)
            {
            }
            finally
            {
                if(inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            return bitmap;
        }
    }

    /**
     * Reads a local file and honours its EXIF orientation: sizes are reported upright, and regions
     * are mapped back to stored pixel coordinates.
     */
    private class PathAccess extends DataAccess
    {
        private final String path;

        public PathAccess(String path)
        {
            this.path = path;
        }

        @Override
        public boolean getDimensions(BitmapFactory.Options options)
        {
            // Change the options so that just the dimensions are fetched
            boolean justDecode = options.inJustDecodeBounds;
            options.inJustDecodeBounds = true;

            // A file that cannot be decoded leaves -1 in options and reports failure below.
            BitmapFactory.decodeFile(path, options);

            // An unreadable EXIF block is treated as normal orientation.
            int orientation = ExifInterface.ORIENTATION_NORMAL;

            try
            {
                orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            catch (Exception e)
            {
            }

            switch(orientation)
            {
                // Quarter-turn images swap sides so the grid is built upright. Example: a
                // 3000x2000 file tagged rotate 90 reports 2000x3000.
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    int dummy = options.outWidth;
                    options.outWidth = options.outHeight;
                    options.outHeight = dummy;
                    break;
            }

            // Change options back to what they were
            options.inJustDecodeBounds = justDecode;

            return options.outWidth > 0 && options.outHeight > 0;
        }

        /**
         * The requested region is in upright coordinates; imageToPort maps it onto the stored
         * pixels, and portToImage turns the decoded pixels back upright.
         */
        @Override
        protected Bitmap getBitmapRegion(Rect region, BitmapFactory.Options options) throws IOException
        {
            Bitmap bitmap = null;

            // Get image orientation data
            int orientation = ExifInterface.ORIENTATION_NORMAL;

            try
            {
                orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            catch (Exception e)
            {
            }

            // Both matrices start as identity, which leaves normal orientation and unhandled tags
            // unchanged.
            Matrix imageToPort = new Matrix();
            Matrix portToImage = new Matrix();

            RectF portRegion = new RectF(region);
            Rect imageRegion = new Rect();

            // Set for every handled tag, so only those cases pay for a transformed copy.
            boolean flip = false;
            switch(orientation)
            {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    imageToPort.postScale(-1.0f, 1.0f);
                    // Combined with the mirror this maps x to width minus x, so a left strip 0 to
                    // 834 becomes the right strip ending at the width.
                    imageToPort.postTranslate(getWidth(), 0.0f);
                    portToImage.postScale(-1.0f, 1.0f);
                    flip = true;
                    break;

                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    imageToPort.postScale(1.0f, -1.0f);
                    imageToPort.postTranslate(0.0f, getHeight());
                    portToImage.postScale(1.0f, -1.0f);
                    flip = true;
                    break;

                // This reduces to (x, y) becoming (y, W − x), with W and H the upright sizes.
                // Example with upright 2000x3000: region (0,0,1000,1500) maps to stored
                // (0,1000,1500,2000), the bottom-left part of the 3000x2000 file.
                case ExifInterface.ORIENTATION_ROTATE_90:
                    imageToPort.postTranslate(-0.5f * getWidth(), -0.5f * getHeight());
                    imageToPort.postRotate(-90);
                    imageToPort.postTranslate(0.5f * getHeight(), 0.5f * getWidth());
                    portToImage.postRotate(90);
                    flip = true;
                    break;

                // This reduces to (W − x, H − y), a point reflection through the centre.
                case ExifInterface.ORIENTATION_ROTATE_180:
                    imageToPort.postTranslate(-0.5f * getWidth(), -0.5f * getHeight());
                    imageToPort.postRotate(-180);
                    imageToPort.postTranslate(0.5f * getWidth(), 0.5f * getHeight());
                    portToImage.postRotate(180);
                    flip = true;
                    break;

                // Rotating by −270 equals rotating by 90, so (x, y) becomes (H − y, x).
                case ExifInterface.ORIENTATION_ROTATE_270:
                    imageToPort.postTranslate(-0.5f * getWidth(), -0.5f * getHeight());
                    imageToPort.postRotate(-270);
                    imageToPort.postTranslate(0.5f * getHeight(), 0.5f * getWidth());
                    portToImage.postRotate(270);
                    flip = true;
                    break;
            }

            // mapRect sorts the mapped edges, so a mirror still gives a valid Rect.
            imageToPort.mapRect(portRegion);

            // Every mapping above reduces to integer sums, so these casts drop nothing for integer
            // region edges.
            imageRegion.left = (int)portRegion.left;
            imageRegion.right = (int)portRegion.right;
            imageRegion.top = (int)portRegion.top;
            imageRegion.bottom = (int)portRegion.bottom;

            // A new decoder opened from the path for each tile, released after one region.
            BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(path, true);
            Bitmap rawImageBitmap = bitmapRegionDecoder.decodeRegion(imageRegion, options);
            bitmapRegionDecoder.recycle();

            // createBitmap with portToImage rotates or mirrors the decoded pixels back upright and
            // places the result at the origin, so that matrix needs no translation.
            if(rawImageBitmap != null && flip)
            {
                bitmap = Bitmap.createBitmap(rawImageBitmap, 0, 0, rawImageBitmap.getWidth(), rawImageBitmap.getHeight(), portToImage, true);
                rawImageBitmap.recycle();
            }
            else
            {
                bitmap = rawImageBitmap;
            }

            return bitmap;
        }
    }

    /**
     * Uploads one cached tile to the texture target the manager passes in, taking sizes from the
     * version 1 size file or from the shared imageDimensions for version 2.
     */
    private class TextureLoaderLargeImageETC1 extends TextureLoaderETC1
    {
        private final String name;

        private final int row;
        private final int col;

        public TextureLoaderLargeImageETC1(String name, int row, int col)
        {
            super("largeimageetc1");

            this.name = name;

            this.row = row;
            this.col = col;
        }

        /**
         * File names come from the fields set at construction, not from the name argument, and the
         * mipmaps argument is not used. Returns null on any failure.
         */
        @Override
        public TextureManager.TextureInfo load(String name, int type, boolean mipmaps)
        {
            TextureManager.TextureInfo info = null;

            FileInputStream fis = null;
            DataInputStream dis = null;
            try
            {
                int sw, sh;
                int w, h;

                // Uses the outer object's current version, so it must match the files that were
                // cached.
                if(version == 1)
                {
                    fis = AppContext.getContext().openFileInput(String.format(Locale.US, IMAGE_CONFIG_FILE_FORMAT, this.name, row, col));
                    dis = new DataInputStream(fis);
                    sw = dis.readInt();
                    sh = dis.readInt();
                    w = dis.readInt();
                    h = dis.readInt();
                    dis.close();
                    dis = null;
                    fis = AppContext.getContext().openFileInput(String.format(Locale.US, IMAGE_FILE_FORMAT, this.name, row, col));
                }
                else
                {
                    // Version 2 sizes come from imageDimensions, filled by loadFromCache or by the
                    // last cacheImage.
                    sw = imageDimensions[col][row][0];
                    sh = imageDimensions[col][row][1];
                    w = imageDimensions[col][row][2];
                    h = imageDimensions[col][row][3];
                    fis = AppContext.getContext().openFileInput(String.format(Locale.US, IMAGE_FILE_V2_FORMAT, this.name, row, col));
                }

                ETC1Util.ETC1Texture etc1Texture = ETC1Util.createTexture(fis);
                // Uploads mip level 0 with no border; ETC1Util falls back to the given RGB format
                // and unsigned-byte type where ETC1 is not supported.
                ETC1Util.loadTexture(type, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, etc1Texture);

                // Info is created only when GL reports no error; it carries the power-of-two size
                // and the region size.
                int error = GL20.gl.glGetError();

                if(error != GLES20.GL_NO_ERROR)
                    SysLog.writeD("Error loading large image etc1 texture 0x%x (%d, %d)", error, row, col);
                else
                    info = new TextureManager.TextureInfo(0, type, sw, sh, w, h, false);
            }
            catch(Exception e)
            {
            }
            finally
            {
                if(dis != null)
                {
                    try {dis.close();} catch(Exception e) {}
                }
                else if(fis != null)
                {
                    try {fis.close();} catch(Exception e) {}
                }
            }

            return info;
        }
    }

    /**
     * Per-tile state kept in the infos grid.
     */
    private class LargeImagePartInfo
    {
        public TextureLoaderLargeImageETC1 loaderETC1 = null;
        /**
         * True once the tile has been requested from the texture manager; unload resets it to
         * false.
         */
        public boolean loaded = false;
    }
}
