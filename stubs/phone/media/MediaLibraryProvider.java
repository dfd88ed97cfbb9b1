// Stand-in for the phone's media library: the MediaStore provider behind the "media" authority,
// which only a device has. Audio rows live in an in-memory SQLite table and queries take the
// caller's projection, selection with its arguments, and sort order. Album art rows (album_id and
// the image file's path) live in a second table; /external/audio/albumart/<album_id> answers that
// album's row. The app that holds the component registers it.
package phone.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

public class MediaLibraryProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // An in-memory database, so its rows last only as long as this provider instance, unlike
        // the device's persistent media database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                + " album TEXT, duration INTEGER, track INTEGER, year INTEGER, genre TEXT, composer TEXT,"
                + " mime_type TEXT, _size INTEGER, _display_name TEXT, album_id INTEGER DEFAULT 0,"
                + " is_music INTEGER DEFAULT 1, date_added INTEGER)");
        db.execSQL("CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().startsWith("/external/audio/albumart/")) {
            return db.query("albumart", projection, "album_id = ?",
                    new String[] {uri.getLastPathSegment()}, null, null, null);
        }
        if (!uri.getPath().startsWith("/external/audio/media")) {
            // Any other path gets an empty cursor here, where MediaStore would answer from its own
            // tables.
            return new MatrixCursor(projection);
        }
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * An album art row is stored as given. An audio row, like the device's scanner does, takes
     * size, display name and date added from the file itself where the row does not give them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.getPath().startsWith("/external/audio/albumart")) {
            return ContentUris.withAppendedId(uri, db.insert("albumart", null, values));
        }
        File file = new File(values.getAsString("_data"));
        if (!values.containsKey("_size")) values.put("_size", file.length());
        if (!values.containsKey("_display_name")) values.put("_display_name", file.getName());
        if (!values.containsKey("date_added")) values.put("date_added", file.lastModified() / 1000);
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, where the device's MediaStore applies them to the matching
        // rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
