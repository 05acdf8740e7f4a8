// Stand-in for the phone's music library (MediaStore audio rows, album art) and the app's player screen: host command "media".
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.dranotia.kiddo_single.util.MediaUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code media add {column: value, …, "art": image file}}: a track in MediaStore (columns _id,
 * title, album, artist, _data, _display_name, album_id, is_music, date_added, duration);
 * Robolectric's MediaPlayer learns that _data plays for duration ms. {@code media play "path"}: what the app's
 * player screen does, BLEBridge's MediaUtils loads the track and its MediaPlayerHolder plays it.
 */
public class Media {
    static {
        Host.register("media", Media::handle);
    }

    static void handle(Host host, String rest) throws Exception {
        String[] parts = rest.split("\\s+", 2);
        List<JsonElement> args = Host.parseJson(parts.length > 1 ? parts[1] : "");
        if (parts[0].equals("add")) {
            if (!(ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) instanceof Library)) {
                Robolectric.setupContentProvider(Library.class, MediaStore.AUTHORITY);
            }
            ContentValues values = new ContentValues();
            for (Map.Entry<String, JsonElement> column : args.get(0).getAsJsonObject().entrySet()) {
                values.put(column.getKey(), column.getValue().getAsString());
            }
            host.context().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(values.getAsString("_data")),
                    new ShadowMediaPlayer.MediaInfo(values.getAsInteger("duration"), 0));
        } else if (parts[0].equals("play")) {
            Field field = host.module("BLEBridge").getClass().getDeclaredField("mediaUtils");
            field.setAccessible(true);
            MediaUtils mediaUtils = (MediaUtils) field.get(host.module("BLEBridge"));
            mediaUtils.loadMedia(args.get(0).getAsString());
            mediaUtils.mediaPlayerHolder.play();
        } else {
            host.error("media: unknown command " + rest);
        }
    }

    /**
     * MediaStore's audio rows in SQLite, and album art files by album id; registered under "media"
     * in place of Robolectric's FakeMediaProvider, which has no album art.
     */
    public static class Library extends ContentProvider {
        private final Map<String, String> art = new HashMap<>();
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, album TEXT, artist TEXT,"
                    + " _data TEXT, _display_name TEXT, album_id INTEGER, is_music INTEGER, date_added INTEGER,"
                    + " duration INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String file = values.getAsString("art");
            values.remove("art");
            if (file != null) {
                art.put(values.getAsString("album_id"), file);
            }
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        /** content://media/external/audio/albumart/<album id>: that album's art file. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String file = art.get(uri.getLastPathSegment());
            if (file == null) {
                throw new FileNotFoundException("no album art: " + uri);
            }
            return ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
