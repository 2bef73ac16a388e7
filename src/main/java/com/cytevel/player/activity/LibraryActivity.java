/*
 * Shows how many songs, artists, albums and playlists the database holds, loaded by a background
 * task into four text views. The counts reload when the service connects, on each resume, when a
 * list screen opened from here returns REFRESH_SOURCE_RESULT_CODE, when the database is replaced
 * and when the scanner-finished broadcast arrives. While ACTION_MEDIA_CHANGED broadcasts come in,
 * a banner shows the highest count seen. The receiver is registered in onResume and unregistered
 * in onPause, so broadcasts are handled only while the activity is resumed.
 */
package com.cytevel.player.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cytevel.model.sources.SongSource;
import com.cytevel.player.R;
import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.db.DataBaseAdapter;

import java.sql.SQLException;

public class LibraryActivity extends AbstractCytevelActivity implements View.OnClickListener {
	
	/**
	 * ACTION_MEDIA_CHANGED carries an int extra "count". ACTION_MEDIA_SCANNER_FINISHED carries
	 * nothing that is read here.
	 */
	public static final String ACTION_MEDIA_CHANGED = "com.cytevel.player.activty.LIbraryActivity.MEDIA_CHANGED";
	public static final String ACTION_MEDIA_SCANNER_FINISHED = "com.cytevel.player.activty.LIbraryActivity.MEDIA_SCANNER_FINISHED";	
	private static final String TAG = "LibraryActivity";
    
    private TextView mSongsCount;
    private TextView mArtistCount;
    private TextView mAlbumCount;
    private TextView mPlaylistCount;
    
    private MediaChangedReceiver mReceiver;
    private View mProcessingMediaLayout;
    private TextView mCount;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.library);
        super.onCreate(savedInstanceState);
        
        
        findViewById(R.id.library_songs_item).setOnClickListener(this);
        findViewById(R.id.library_artists_item).setOnClickListener(this);
        findViewById(R.id.library_albums_item).setOnClickListener(this);
        findViewById(R.id.library_playlists_item).setOnClickListener(this);
        
        // Banner shown while media changes arrive, with mCount holding the highest count from
        // those broadcasts.
        mProcessingMediaLayout = findViewById(R.id.processing_media);
        mCount = (TextView) findViewById(R.id.ProcessedCount); 
    }
	
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// A reload happens only when a list screen launched with DEFAULT_REQUEST_CODE reports
    	// REFRESH_SOURCE_RESULT_CODE.
    	if(requestCode == DEFAULT_REQUEST_CODE && resultCode == REFRESH_SOURCE_RESULT_CODE) {
    		updateGui();
    	}
    }


    private void updateGui() {
    	// No load runs until a service is present, and onServiceConnect calls this again once it
    	// is.
    	if (getService() != null) {
    		
    		GetCountAsyncTask task = new GetCountAsyncTask();
    		task.execute();
    	}
	}
	
	@Override
	public void onResume() {
		// Hidden on each resume. The new receiver also starts counting its highest value again
		// from 0.
		mProcessingMediaLayout.setVisibility(View.GONE);
		mReceiver = new MediaChangedReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_MEDIA_CHANGED);
		filter.addAction(ACTION_MEDIA_SCANNER_FINISHED);
		
		// Must stay paired with the unregisterReceiver call in onPause, which needs this same
		// instance.
		registerReceiver(mReceiver, filter);
		updateGui();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(mReceiver);
		super.onPause();
	}
    
	@Override
	public void onServiceConnect(CytevelService service) {
		super.onServiceConnect(service);
        // The count views are looked up here, before the first load that fills them.
        mSongsCount = (TextView)findViewById(R.id.library_songs_count);
        mArtistCount = (TextView)findViewById(R.id.library_artists_count);
        mAlbumCount = (TextView)findViewById(R.id.library_albums_count);
        mPlaylistCount = (TextView)findViewById(R.id.library_playlists_count);
        updateGui();
	}

	@Override
	protected int getTitleIconId() {
		return R.drawable.breadcrumb_library_icon_selector;
	}
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
    	case R.id.library_songs_item: {
    		
    		Intent intent = new Intent("com.predictsystems.player.VIEW_SONGS");
    		Bundle pack = new Bundle();
    		
    		// The song list gets its source as a serializable extra, while the other lists get a
    		// view mode number.
    		pack.putSerializable("com.predictsystems.ListActivity.LIST_SOURCE", new SongSource());
    		intent.putExtras(pack);
    		
    		// Every entry starts with DEFAULT_REQUEST_CODE so that a refresh result comes back to
    		// onActivityResult.
    		startActivityForResultWithBreadCrumb(intent, DEFAULT_REQUEST_CODE);
    		break;
    	}
    	case R.id.library_artists_item: {
    		Intent intent = new Intent("com.predictsystems.player.VIEW_ARTISTS");
    		
    		Bundle pack = new Bundle();
    		
    		pack.putInt("com.predictsystems.PlaylistActivity.VIEW_MODE", 2);
    		intent.putExtras(pack);
    		
    		startActivityForResultWithBreadCrumb(intent, DEFAULT_REQUEST_CODE);
    		break;
    	}
    	case R.id.library_albums_item: {
    		Intent intent = new Intent("com.predictsystems.player.VIEW_ALBUMS");
    		
    		Bundle pack = new Bundle();
    		pack.putInt("com.predictsystems.PlaylistActivity.VIEW_MODE", 3);
    		intent.putExtras(pack);
    		startActivityForResultWithBreadCrumb(intent, DEFAULT_REQUEST_CODE);
    		break;
    	}		
    	case R.id.library_playlists_item: {
    		Intent intent = new Intent("com.predictsystems.player.VIEW_PLAYLISTS");
    		
    		Bundle pack = new Bundle();
    		pack.putInt("com.predictsystems.PlaylistActivity.VIEW_MODE", 1);
    		pack.putBoolean("com.cytevel.player.SongListActivity.add_header", true);
    		
    		intent.putExtras(pack);
    		
    		startActivityForResultWithBreadCrumb(intent, DEFAULT_REQUEST_CODE);
    		break;
    	}
    }
		
	}
	
	private class GetCountAsyncTask extends AsyncTask<Void, Void, String[]> {

		private static final int SONG_COUNT = 0;
		private static final int ARTIST_COUNT = 1;
		private static final int ALBUM_COUNT = 2;
		private static final int PLAYLIST_COUNT = 3;

		@Override
		protected String[] doInBackground(Void... arg0) {
			
			String songWhere = null;
			String artistWhere = null;
			String albumWhere = null;
			String playlistWhere = null;
			
			// In local-only mode each count is narrowed to songs with no song_sp_id, and to
			// artists, albums or playlists with more songs than remote songs. Example: an artist
			// with 5 songs, all 5 remote, is left out, but with 3 remote it counts. Otherwise
			// every where clause stays null.
			if (CytevelApplication.isLocalOnly(getApplicationContext())) {
				
				songWhere = String.format("%s IS NULL", "song_sp_id");
				
				artistWhere =  String.format("%s > %s", "artist_song_count",
						"artist_remote_song_count");
				
				albumWhere = String.format("%s > %s", "album_song_count",
						"album_remote_song_count");
				
				playlistWhere =  String.format("%s > %s", "playlist_song_count",
						"playlist_remote_song_count");
				
			}
			
			// Indexes follow the constants above. An SQLException leaves the failing count and
			// those after it null: for example, a failing artist query leaves the artist, album
			// and playlist counts null while the song count is set.
			String[] result = new String[4];

			DataBaseAdapter dbAdapter = getDataBaseAdapter();
			try {
				result[SONG_COUNT] = String.valueOf(dbAdapter.getSongAdapter().getCount(songWhere));
				result[ARTIST_COUNT] = String.valueOf(dbAdapter
						.getArtistAdapter().getCount(artistWhere));
				result[ALBUM_COUNT] = String.valueOf(dbAdapter.getAlbumAdapter()
						.getCount(albumWhere));
				result[PLAYLIST_COUNT] = String.valueOf(dbAdapter.getPlaylistAdapter()
						.getCount(playlistWhere));
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {

			mSongsCount.setText(result[SONG_COUNT]);
			mArtistCount.setText(result[ARTIST_COUNT]);
			mAlbumCount.setText(result[ALBUM_COUNT]);
			mPlaylistCount.setText(result[PLAYLIST_COUNT]);
		}

	}

	@Override
	public void onDatabaseReplaced() {
		// Reloads the counts from the new database.
		super.onDatabaseReplaced();
		updateGui();
	}
	
	private class MediaChangedReceiver extends BroadcastReceiver {
		
		/**
		 * Highest count seen since this receiver was created, so a smaller, later count never
		 * lowers the banner.
		 */
		private int lastCount = 0;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ACTION_MEDIA_CHANGED)) {
				int count = intent.getIntExtra("count", 0);
				// Example: counts of 40 then 35 keep 40 shown. A missing extra reads as 0 and
				// changes the display only if nothing has been seen yet.
				lastCount = Math.max(lastCount, count);
				mCount.setText(String.valueOf(lastCount));
				mProcessingMediaLayout.setVisibility(View.VISIBLE);
			} else if(intent.getAction().equals(ACTION_MEDIA_SCANNER_FINISHED)) {
				mProcessingMediaLayout.setVisibility(View.GONE);
				// When the scan finishes, the banner is hidden and the counts are reloaded once the
				// service is there.
				updateGui();
			}
		}
	}
}
