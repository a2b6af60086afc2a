// Stand-in for the device's media store (authority "media"): keeps inserted image rows in memory and answers queries on them.
package valrarix.funhouse_free.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashSet;
import java.util.Set;

/**
 * Any key or projected name becomes a column here, and the uri is ignored, so all rows share one
 * table. The device's media store has fixed columns per table.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    /** One media store at a time: the one a new host registers closes the last one. */
    private static SQLiteDatabase open = null;
    private SQLiteDatabase db;
    private final Set<String> columns = new HashSet<>();

    @Override
    public boolean onCreate() {
        if (open != null) open.close();
        db = open = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        columns.add(MediaStore.Images.Media._ID);
        return true;
    }

    /** The media store's columns come and go with its rows here: each one named is added once. */
    private void ensureColumns(Iterable<String> names) {
        for (String name : names) {
            if (name != null && columns.add(name))
                db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN \"" + name.replace("\"", "") + "\"");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection != null) ensureColumns(java.util.Arrays.asList(projection));
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ensureColumns(values.keySet());
        long id = db.insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ensureColumns(values.keySet());
        return db.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }
}
