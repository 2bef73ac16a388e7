/*
 * Offers four ways to shuffle: random, play-like, smart and "others like" the current song. Every
 * choice except play-like installs a next-song generator in the song player and opens the controls
 * screen; play-like instead opens a song list built from the instinctive generator. Which items
 * are enabled or shown is decided by validateItems, which runs once the service connects and again
 * whenever a song loads or the mood map arrives. Those two events are posted as messages and acted
 * on in abstractHandleMessage. The random shuffle builds its generator in an AsyncTask and
 * switches screens only in onPostExecute.
 */
package com.cytevel.player.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytevel.handler.StatusHandler;
import com.cytevel.model.generators.ListSourceGenerator;
import com.cytevel.model.sources.CytevelSource;
import com.cytevel.model.sources.MusicPlayerSource;
import com.cytevel.model.sources.SongSource;
import com.cytevel.player.R;
import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.JavaCore;
import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.models.Song;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.NextSongGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class ShuffleActivity extends AbstractCytevelActivity implements View.OnClickListener, SongActionListener, JavaCore.HostCommunicationListener {
	
	/**
	 * Codes carried in Message.what and dispatched by abstractHandleMessage; only the mood map and
	 * song-changed codes trigger work there.
	 */
	public final static int MOODMAP_RECEIVED_MESSAGE = 1;
	public final static int USERID_RECEIVED_MESSAGE  = 2;
	public final static int SONG_CHANGED_MESSAGE  = 3;

	private static final String TAG = "ShuffleActivity";

	private RelativeLayout mRandom;
	private RelativeLayout mPlaylike;
	private RelativeLayout mSmart;
	private RelativeLayout mOthersLike;
	private TextView		mOthersLikeText;
	
	@Override
	public void onCreate(Bundle icicle) {
		setContentView(R.layout.shuffle);
		super.onCreate(icicle);
		mRandom = (RelativeLayout) findViewById(R.id.shuffle_random_item);
		mPlaylike = (RelativeLayout) findViewById(R.id.shuffle_playlike_item);
		mSmart = (RelativeLayout) findViewById(R.id.shuffle_smart_item);
		mOthersLike = (RelativeLayout) findViewById(R.id.shuffle_otherslike_item);
		mOthersLikeText = (TextView) findViewById(R.id.shuffle_otherslike_text);
				
		mRandom.setOnClickListener(this);
		mPlaylike.setOnClickListener(this);
		mSmart.setOnClickListener(this);
		mOthersLike.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mOthersLikeText.setSelected(true);
	}
	
	@Override
	public void onServiceConnect(CytevelService service) {
		super.onServiceConnect(service);
		// Validation waits for the service because the current song comes from the service's
		// player; before this, getService() can be null.
		validateItems();
		// These registrations are what make onSongLoaded and onMoodMapAvailable fire; onDestroy
		// removes both.
		getSongPlayer().addOnSongChangedListener(this);
		service.getJavaCore().registerAvailableComponentListener(this);
	}

	@Override
	protected int getTitleIconId() {
		return R.drawable.breadcrumb_shuffle_icon_selector;
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shuffle_random_item:
			// The null array is ignored, since doInBackground reads no params.
			new StartRandomShuffle(this).execute((Void [])null);
			break;
		case R.id.shuffle_playlike_item:
			Intent intent = new Intent("com.predictsystems.player.VIEW_SONGS");
			Bundle bundle = new Bundle();
			// The cast requires the factory to return a CytevelGenerator. The song list is wrapped
			// in a CytevelSource because putSerializable only accepts Serializable values.
			CytevelGenerator g = (CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator();
			bundle.putSerializable("com.predictsystems.ListActivity.LIST_SOURCE", new CytevelSource(g.getAllSongs()));
			bundle.putBoolean("com.predictsystems.player.CYTEVEL_MODE", true);
			bundle.putInt("com.predictsystems.player.ICON_ID", R.drawable.breadcrumb_play_songs_like_icon_selector);
			bundle.putBoolean("com.cytevel.player.SongListActivity.add_header", false);
			intent.putExtras(bundle);
			startActivityWithBreadCrumb(intent);
			break;
		case R.id.shuffle_smart_item:
			NextSongGenerator generator = SongGeneratorFactory.newInstinctiveGenerator();
			getSongPlayer().setNextSongGenerator(generator);
			// Repeat mode is reset to 0 here and in the random shuffle. The others-like choice
			// below leaves it unchanged.
			getSongPlayer().setRepeatMode(0);
			Intent controlsIntent = new Intent(ShuffleActivity.this, ControlsMenu.class);
			Bundle b = new Bundle();
			b.putString("com.predictsystems.player.TITLE_TEXT", getResources().getString(R.string.controls_cytevel_shuffle_title));
			controlsIntent.putExtras(b);
			startActivityWithBreadCrumb(controlsIntent);
			break;
		case R.id.shuffle_otherslike_item:
			// validateItems hides and disables this item when there is no current song, so a tap
			// normally comes with a song to base the shuffle on.
			Song song = getSongPlayer().getCurrentSong();
			
			NextSongGenerator moodListGenerator = SongGeneratorFactory.newInstinctiveSongShuffle(song);
			getSongPlayer().setNextSongGenerator(moodListGenerator);
			
			Intent controlIntent = new Intent(this, ControlsMenu.class);
			Bundle bundle2 = new Bundle();
			bundle2.putString("com.predictsystems.player.TITLE_TEXT", getResources().getString(R.string.controls_cytevel_similar_title));
			// The smart choice does not set this PLAY flag.
			bundle2.putBoolean("com.predictsystems.controlmenu.PLAY", true);
			controlIntent.putExtras(bundle2);
			startActivityWithBreadCrumb(controlIntent);
			break;
		}
	}
	
    /**
     * As a non-static inner class, the task reaches the activity's database adapter, song player
     * and startActivityWithBreadCrumb.
     */
    private class StartRandomShuffle extends AsyncTask<Void, Void, NextSongGenerator> {

    private final Context context;

     public StartRandomShuffle(Context ctx) {
         this.context = ctx;
     }

     @Override
     protected NextSongGenerator doInBackground(Void... params) {
         NextSongGenerator gen = null;

         try {
             SongSource songSource = new SongSource();
             songSource.setLocalOnly(CytevelApplication.isLocalOnly(getApplicationContext()));
             songSource.fetchInitData(getDataBaseAdapter());
             List<Integer> ids = songSource.getIds();
             // The id list is shuffled in place, and that same order feeds both the first song and
             // the source. For example, ids [4, 9, 2] shuffled to [9, 2, 4] give a first song with
             // song_id 9, a source over [9, 2, 4] and a count of 3.
             Collections.shuffle(ids);

             // When there are no songs, gen stays null, and onPostExecute shows the sync-database
             // toast instead of starting playback.
             if(ids.size() > 0) {
                 // The format builds a where-clause such as "song_id = 9".
                 Song random = getDataBaseAdapter().getSongAdapter().selectSingleSong(String.format("%s = %d", "song_id", ids.get(0)));
                 MusicPlayerSource source = new MusicPlayerSource(ids);
                 source.fetchInitData(null);
                 gen = new ListSourceGenerator(random, "random shuffle", getDataBaseAdapter(), source, ids.size());
             }
         } catch (SQLException e) {
             // A database error also leaves gen null, with the same toast as an empty library.
             Log.e(TAG, e.getMessage(), e);
         }

         return gen;
     }

     @Override
     protected void onPostExecute(NextSongGenerator result) {
         // A null result covers both cases: an empty song list and a failed query.
         if(result == null) {
             StatusHandler.showToast(StatusHandler.DIALOG_SYNC_DB, context);
         } else {
             getSongPlayer().setNextSongGenerator(result);
             getSongPlayer().setRepeatMode(0);
             Intent controlsIntent = new Intent(context, ControlsMenu.class);
             Bundle b = new Bundle();
             b.putString("com.predictsystems.player.TITLE_TEXT", getResources().getString(R.string.controls_random_shuffle_title));
             controlsIntent.putExtras(b);
             startActivityWithBreadCrumb(controlsIntent);
         }
     }
 }
	

	/**
	 * The others-like item is shown whenever a current song exists, but it is enabled only when
	 * that song is also in the mood data. With no service or no song, the item is hidden and
	 * disabled.
	 */
	protected void validateItems() {
		//smart and play-like shuffle are enabled only when the cytevel generator is valid
		CytevelGenerator instinctiveGenerator = (CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator();
		boolean valid = instinctiveGenerator.isValid();
		mSmart.setEnabled(valid);
		mPlaylike.setEnabled(valid);
		Song song = null;
		if(getService() != null) {
			song = getSongPlayer().getCurrentSong();
		}
		if(song != null) {
			mOthersLike.setVisibility(View.VISIBLE);
			// The label is the resource text, a space, then the song name.
			mOthersLikeText.setText(getResources().getString(R.string.shuffle_otherslike_text) + " " + song.getName());
		} else {
			mOthersLike.setVisibility(View.GONE);
		}
		if(song != null && instinctiveGenerator.isSongInMood(song)) {
			mOthersLike.setEnabled(true);
		} else {
			mOthersLike.setEnabled(false);
		}
	}
	@Override
	public void onSongLoaded(Song song) {
		// The callback only posts a message; re-validation happens later in abstractHandleMessage.
		Message message = obtainMessage();
		message.what = SONG_CHANGED_MESSAGE;
		abstractSendMessage(message);
		
	}
	
	@Override
	public void onSongPaused(Song song) {
		
	}
	@Override
	public void onSongPlayed(int playPosition, Song song) {
		
	}
	@Override
	public void onSongResumed(Song song) {
		
	}
	@Override
	public void onSongStopped(Song song) {
		
	}
	@Override
	public void abstractHandleMessage(Message msg) {
		// USERID_RECEIVED_MESSAGE has no case here, so it is ignored.
		switch (msg.what) {
		case MOODMAP_RECEIVED_MESSAGE:
			validateItems();
			break;

		case SONG_CHANGED_MESSAGE:
			validateItems();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The guard matters because listeners are registered only in onServiceConnect. If the
		// service never connected, there is nothing to remove and getSongPlayer() would have no
		// player.
		if(getService() != null) {
			getSongPlayer().removeOnSongChangedListener(this);
			getService().getJavaCore().unregisterAvailableComponentListener(this);
		}
		super.onDestroy();
	}
	
	@Override
	public void onMoodMapAvailable() {
		// Forwards to the method that posts the mood-map message, so validation runs through the
		// handler.
		onGetMoodmapAvailable();
	}
	/**
	 * Mood map arrival re-validates the items through the handler.
	 */
	public void onGetMoodmapAvailable() {
		Message message = obtainMessage();
		message.what = MOODMAP_RECEIVED_MESSAGE;
		abstractSendMessage(message);
	}
	@Override
	public void onSongStreamingUpdate(Song song, long offset,
			long length) {
		
	}
	@Override
	public void onStreamingStatus(boolean success, Song song) {
		
	}
	@Override
	public void onArtworksReceived() {
		
	}
	@Override
	public void onUserIdAvailable() {
		Message message = obtainMessage();
		message.what = USERID_RECEIVED_MESSAGE;
		abstractSendMessage(message);
	}
	@Override
	public void onServerIdsAvailable() {
		
	}
	
	
}
