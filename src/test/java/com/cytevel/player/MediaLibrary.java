package com.cytevel.player;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the device's media library (MediaStore), its audio table of the external volume
 * held in memory; no other volume has songs. Tells its observers of rows added and deleted.
 */
public class MediaLibrary extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers an empty library as the device's MediaStore. */
    static void install() {
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
    }

    /** The song's file on the external storage. */
    static File file(String title) {
        return new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".mp3");
    }

    /** The id the library gives an artist or album name. */
    static int id(String name) {
        return name.hashCode() & 0xffff;
    }

    /** Writes the song's file with the given bytes and adds its row, as track 1, music or not. */
    static File add(String title, String artist, String album, long ms, byte[] data, boolean music)
            throws IOException {
        File file = file(title);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        ContentValues v = new ContentValues();
        v.put(Media.IS_MUSIC, music ? 1 : 0);
        v.put(Media.DURATION, ms);
        v.put(Media.ARTIST_ID, id(artist));
        v.put(Media.ARTIST, artist);
        v.put(Media.ALBUM_ID, id(album));
        v.put(Media.ALBUM, album);
        v.put(Media.TITLE, title);
        v.put(Media.TRACK, 1);
        v.put(Media.DATA, file.getPath());
        v.put(Media.SIZE, file.length());
        v.put(Media.DATE_MODIFIED, file.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        return file;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (is_music, duration, artist_id, artist, album_id, album, title, track,"
                + " _data, _size, date_modified)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return uri.equals(Media.EXTERNAL_CONTENT_URI) ? db.query("audio", projection, selection, args, null, null, sort)
                : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n = db.delete("audio", selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
