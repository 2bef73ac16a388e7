/*
 * Background thread that gathers every music track with a positive duration from the media store
 * and hands the list to the core library for database synchronisation. run queries the external
 * volume and a volume named phoneStorage with the same columns and filter, converts each row into
 * a Song through fetchSongFromCursor, and calls synchronizeSongs with itself as listener. When the
 * core reports completion, onDatabaseSynchronizationFinished broadcasts a scanner-finished intent
 * and starts CytevelService with the sync-finished action. Launch it with start() so the queries
 * run on this thread.
 */
package com.cytevel.importer;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Song;
import cytevel.javacore.tasks.ImportSongsTask;

import java.util.ArrayList;

	public final class SongImporter extends Thread implements ImportSongsTask.SynchronizeDatabaseListener {

		@SuppressWarnings("unused")
		private static final String TAG = "SongImporter";
		private final CytevelApplication mApplication;
		/**
		 * Keeps rows flagged as music whose duration is above zero; zero-length entries are left
		 * out.
		 */
		private static final String SONG_SELECTION = Media.IS_MUSIC + "<>0 AND " + Media.DURATION + " > 0";

		/**
		 * fetchSongFromCursor looks columns up by name, so their order is free, but every name it
		 * reads must appear here or getColumnIndex returns -1.
		 */
		private static final String[] ANDROID_COLUMNS = {
			Media.ARTIST_ID,
			Media.TRACK,
			Media.ARTIST,
			Media.ALBUM_ID,
			Media.ALBUM,
			Media.TITLE,
			Media.DURATION,
			Media.DATA,
			Media.SIZE,
			Media.DATE_MODIFIED
		};

		public SongImporter(CytevelApplication application) {
			mApplication = application;
		}

		@Override
		public void run() {
			ContentResolver contentResolver = mApplication.getContentResolver();
			Uri phoneStorage = Media.getContentUri("phoneStorage");
			ArrayList<Song> androidSongs = new ArrayList<Song>();
			// ContentResolver.query may return null, for example for an unknown volume; both loops
			// and both close calls check for null.
			Cursor androidCursor = contentResolver.query(Media.EXTERNAL_CONTENT_URI, ANDROID_COLUMNS, SONG_SELECTION, null, null);
			Cursor phoneStorageCursor = contentResolver.query(phoneStorage, ANDROID_COLUMNS, SONG_SELECTION, null, null);
			while(androidCursor != null && androidCursor.moveToNext()) {
				androidSongs.add(fetchSongFromCursor(androidCursor));
			}
			while(phoneStorageCursor != null && phoneStorageCursor.moveToNext()) {
				androidSongs.add(fetchSongFromCursor(phoneStorageCursor));
			}
			// Rows from both volumes go into one list; the cursors are closed only after
			// synchronizeSongs returns.
			mApplication.getJavaCore().synchronizeSongs(androidSongs, this);
			if(androidCursor != null)
				androidCursor.close();
			if(phoneStorageCursor != null)
				phoneStorageCursor.close();
		}
		
		private Song fetchSongFromCursor(Cursor cursor) {
			Song song = new Song();
			Album album = new Album();
			Artist artist = new Artist();
			artist.setId(cursor.getInt(cursor.getColumnIndex(Media.ARTIST_ID)));
			artist.setName(cursor.getString(cursor.getColumnIndex(Media.ARTIST)));
			album.setId(cursor.getInt(cursor.getColumnIndex(Media.ALBUM_ID)));
			album.setName(cursor.getString(cursor.getColumnIndex(Media.ALBUM)));
			// The album keeps its media store id twice: as a number and, through setAdditional, as
			// its decimal string, e.g. 42 and "42".
			album.setAdditional(String.valueOf(album.getId()));
			song.setArtist(artist);
			song.setAlbum(album);
			song.setTrackNo(cursor.getInt(cursor.getColumnIndex(Media.TRACK)));
			song.setFileSize(cursor.getInt(cursor.getColumnIndex(Media.SIZE)));
			song.setName(cursor.getString(cursor.getColumnIndex(Media.TITLE)));
			song.setDuration(cursor.getLong(cursor.getColumnIndex(Media.DURATION)));
			// The DATA column holds the file path, which becomes the song's url.
			song.setUrl(cursor.getString(cursor.getColumnIndex(Media.DATA)));
			return song;
		}

		@Override
		public void onDatabaseSynchronizationFinished() {
			// The receiver must register this exact action string, spelling included, to hear it.
			mApplication.sendBroadcast(new Intent("com.cytevel.player.activty.LIbraryActivity.MEDIA_SCANNER_FINISHED"));
			Intent serviceIntent = new Intent(mApplication, CytevelService.class);
			serviceIntent.setAction(CytevelService.ACTION_DATABASE_SYNCH_FINISHED);
			mApplication.startService(serviceIntent);
		}

	}
