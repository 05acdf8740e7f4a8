/*
 * Serves music data to the React Native side. getSongs queries MediaStore for tracks flagged as
 * music, newest first, and returns one bridge map per track. getAlbumart reads an album's artwork
 * and returns it as Base64 PNG text. loadMedia creates a MediaPlayerHolder on first use and
 * registers this object as its listener. From then on the listener callbacks keep the public
 * position, duration and completion fields current, so loadMedia must run before those fields mean
 * anything.
 */
package com.dranotia.kiddo_single.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import com.dranotia.kiddo_single.MediaPlayer.MediaPlayerHolder;
import com.dranotia.kiddo_single.MediaPlayer.PlaybackInfoListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.lib.kiddoble.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

import org.json.JSONObject;

/**
 * Reads device audio from MediaStore and returns it in React Native bridge types. As the player's
 * PlaybackInfoListener it keeps the latest duration, position and completion for getPlayerTime.
 */
public class MediaUtils implements PlaybackInfoListener {

    String TAG = "MediaUtils";
    ContentResolver contentResolver = null;
    Context context;
    /**
     * Set true by onPlaybackCompleted and reset to false by each loadMedia.
     */
    public Boolean isSongCompleted = false;
    /**
     * Reset to false by loadMedia. No other code here sets it.
     */
    public Boolean isForMusicPlayer = false;
    private boolean mUserIsSeeking = false;
    /**
     * currentPos, played_Time and remaining_Time are written only by onPositionChanged. The two
     * strings read "0.0" until the first callback arrives.
     */
    public int currentPos;
    /**
     * Written only by onDurationChanged; the duration passed to onPositionChanged is not stored
     * here.
     */
    public int total_duration;
    public String played_Time = "0.0";
    public String remaining_Time = "0.0";
    public MediaPlayerHolder mediaPlayerHolder;

    public MediaUtils(Context c) {
        super();
        context = c;
        // The resolver is fetched once here. The context is kept as well, because getAlbumart and
        // the holder both need it.
        contentResolver = context.getContentResolver();
    }

    public WritableArray getSongs() {
        String cursorOderBy = MediaStore.Audio.Media.DATE_ADDED + " DESC";

        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST};

        // Keeps only rows whose IS_MUSIC flag is non-zero.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                null,
                cursorOderBy);

        WritableArray songs = Arguments.createArray();

        // Each row is built inside its own try, so a row that fails is printed and skipped while
        // the rest of the list is still returned.
        while (cursor.moveToNext()) {
            try {

                JSONObject jsonObject = new JSONObject();
                // Indices follow the projection order: 0 _ID, 1 ALBUM, 2 TITLE, 3 DATA, 4
                // DISPLAY_NAME, 5 ALBUM_ID, 6 ARTIST. Reordering the projection changes what each
                // key receives.
                jsonObject.put("albumTitle", cursor.getString(1));
                jsonObject.put("artistName", cursor.getString(6));
                // songTitle takes DISPLAY_NAME, the file's display name, while TITLE at index 2 is
                // only logged.
                jsonObject.put("songTitle", cursor.getString(4));

                String id = cursor.getString(0);
                String songPath = cursor.getString(3);
                jsonObject.put("path", songPath);
                Log.d("track title",cursor.getString(2));

                // The JSONObject is turned into a bridge map because a WritableArray accepts only
                // bridge types.
                WritableMap map = ReactNativeJson.convertJsonToMap(jsonObject);
                songs.pushMap(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
            // The cursor is closed only after the loop has read every row.
            cursor.close();

        Log.d("getSongList", "songs list size: " + songs.size());

        return songs;
    }

    private void getThumbnail(String songId) {
        Cursor cursor = null;

        String[] projection = new String[]{
                MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA,
        };

        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media._ID + "=?",
                    new String[]{ String.valueOf(songId)}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int thumbnailIdColumnIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
                    final int imageIdColumnIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                    final int thumbnailDataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);

                    do {
                        final int thumbnailId = cursor.getInt(thumbnailIdColumnIndex);
                        final int imageId = cursor.getInt(imageIdColumnIndex);
                        final String thumbnailData = cursor.getString(thumbnailDataColumnIndex);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns an empty string whenever no artwork can be produced. That covers missing artwork,
     * because FileNotFoundException is swallowed without a trace, and a null album_id, whose
     * unboxing fails inside the try and is caught by the general handler.
     */
    public String getAlbumart(Long album_id)
    {
        Bitmap bm = null;
        String base64art = "";

        try
        {
            final Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

            ParcelFileDescriptor pfd =  context.getContentResolver()
                    .openFileDescriptor(uri, "r");

            if (pfd != null)
            {
                FileDescriptor fd = pfd.getFileDescriptor();
                // Decoding returns null for data that is not an image, and then nothing is
                // encoded.
                bm = BitmapFactory.decodeFileDescriptor(fd);
                pfd.close();
            }

            if(bm != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 60 has no effect on the output.
                bm.compress(Bitmap.CompressFormat.PNG, 60, byteArrayOutputStream);
                //Recycle the Bitmap if needed
                bm.recycle();
                /*created base64 string byte array*/
                byte[] b = byteArrayOutputStream.toByteArray();
                // Base64.DEFAULT inserts line breaks into long output. A consumer that expects a
                // single-line string has to strip them or use NO_WRAP.
                base64art = Base64.encodeToString(b, Base64.DEFAULT);
                //flush the ByteArrayOutputStream
                byteArrayOutputStream.flush();
            }
        }
        catch (FileNotFoundException e)
        {

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if(bm != null) {
                bm.recycle();
            }
        }
        return base64art;
    }

    /**
     * Hands the track to the player, releasing the one loaded before.
     */
    public void loadMedia(String resourceId) {
        // Both flags are cleared before loading, so completion from the previous track is not
        // reported for the new one.
        isSongCompleted = false;
        isForMusicPlayer = false;
        // The holder is created once, and this object is registered as its listener only at that
        // point. Later calls reuse the same holder.
        if (mediaPlayerHolder == null) {
            mediaPlayerHolder = new MediaPlayerHolder(context);
            mediaPlayerHolder.setPlaybackInfoListener(this);
        }
        // release runs on every call, including the first, before the new resource is loaded.
        mediaPlayerHolder.release();
        mediaPlayerHolder.loadMedia(resourceId);
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onPlaybackCompleted() {
        isSongCompleted = true;
    }

    @Override
    public void onPositionChanged(int position, int duration, String playedTime, String remainingTime) {
        // The duration argument is not stored here; total_duration changes only through
        // onDurationChanged.
        currentPos = position;
        played_Time = playedTime;
        remaining_Time = remainingTime;
    }

    @Override
    public void onDurationChanged(int duration) {
        total_duration = duration;
    }

    @Override
    public void onLogUpdated(String message) {
        // Messages from the player holder go to the debug log under the MediaUtils tag.
        Log.d(TAG, message);
    }
}
