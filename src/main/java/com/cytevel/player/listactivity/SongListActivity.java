/*
 * Shows the songs of a container or list source passed in the launching intent, optionally topped
 * by a shuffle-all header, and starts playback from the tapped song. onCreate only reads the
 * extras and sets up the list view. The adapter is first built in onServiceConnect, after the
 * player service is bound, and is rebuilt on database replacement or when the edit screen returns
 * a refresh result. Item clicks run StartNowPlayingTask off the UI thread; it builds an id list
 * and a ListSourceGenerator, hands that generator to the song player and opens ControlsMenu.
 * Song-loaded callbacks refresh the list through a Handler.
 */
package com.cytevel.player.listactivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cytevel.guiutil.IndexArrayAdapter;
import com.cytevel.guiutil.SectionedIndexedArrayAdapter;
import com.cytevel.handler.StatusHandler;
import com.cytevel.model.ListviewItem;
import com.cytevel.model.SongItem;
import com.cytevel.model.generators.ListSourceGenerator;
import com.cytevel.model.sources.ListSource;
import com.cytevel.model.sources.MusicPlayerSource;
import com.cytevel.model.sources.SongSource;
import com.cytevel.player.R;
import com.cytevel.player.activity.AbstractCytevelActivity;
import com.cytevel.player.activity.ControlsMenu;
import com.cytevel.player.activity.OptionMenuHelper;
import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.receiver.SongDownloadReceiver;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.models.SongContainer;
import cytevel.javacore.shuffle.FetchNextSongListGenerator;
import cytevel.javacore.shuffle.NextSongGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongListActivity extends AbstractCytevelActivity implements DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener, SongActionListener {
	public static final String LIST_SOURCE = "com.predictsystems.ListActivity.LIST_SOURCE";
	public static final String SONG_CONTAINER = "com.predictsystems.ListActivity.PARENT_ITEM";
	/**
	 * Request code for the edit-playlist screen; onActivityResult rebuilds the list only for this
	 * code combined with REFRESH_SOURCE_RESULT_CODE.
	 */
	public static final int SONG_REQUESTCODE = 0;
	private String mAction;
	private int mIconId;
	private SongSource mListSource;
	private SongContainer mSongContainer;
	private ListView mSongsView;
	private View mShuffleHeader;
	/**
	 * Compared with SongContainerActivity.PLAYLIST_MODE to pick the adapter type and to decide
	 * whether playlist menu items are offered.
	 */
	private int mViewMode;
	public static final String BUNDLE_ADD_HEADER = "com.cytevel.player.SongListActivity.add_header";
	/**
	 * When set, StartNowPlayingTask takes its ids from the shuffle generator instead of from
	 * mListSource.
	 */
	private boolean mCytevelMode;
	private UpdateGuiHandler mHandler;
	private static final int WHAT_UPDATE_GUI = 1;
	private static final String TAG = "SongListActivity";
	private SongDownloadReceiver mReceiver;

	@Override
	protected void onCreate(Bundle icicle) {

		setContentView(R.layout.songlist);
		mHandler = new UpdateGuiHandler();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry extras. Keys missing from the Bundle read as 0, null or
		// false, except the header flag, which defaults to true, and the icon, which defaults to
		// -1.
		mViewMode = extras.getInt("com.predictsystems.PlaylistActivity.VIEW_MODE");
		mSongContainer = (SongContainer) extras.getSerializable(SONG_CONTAINER);
		mListSource = (SongSource) extras.getSerializable(LIST_SOURCE);
		mAction = intent.getAction();
		mCytevelMode = extras.getBoolean("com.predictsystems.player.CYTEVEL_MODE");
		mIconId = extras.getInt("com.predictsystems.player.ICON_ID", -1);
		mSongsView = (ListView) findViewById(android.R.id.list);
		// The header is added here, before any adapter is set, because older ListView versions
		// reject addHeaderView after setAdapter.
		if (extras.getBoolean(SongListActivity.BUNDLE_ADD_HEADER, true)) {
			mShuffleHeader = View.inflate(this, R.layout.shuffleall_item, null);
			mSongsView.addHeaderView(mShuffleHeader);
		}
		registerForContextMenu(mSongsView);
		super.onCreate(icicle);
		this.setOnItemClickListener(this);
	}

	public void onDestroy() {
		super.onDestroy();
		// Undoes the listener registration made in onServiceConnect.
		getSongPlayer().removeOnSongChangedListener(this);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is registered on each resume and unregistered in onPause, so the two
		// calls must stay paired.
		mReceiver = new SongDownloadReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("song_downloaded");
		this.registerReceiver(mReceiver, filter);
		// Each resume clears the local-only flag. initializeAdapter sets it again from the
		// application setting whenever the adapter is rebuilt.
		mListSource.setLocalOnly(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.unregisterReceiver(mReceiver);
	}

	@Override
	public void onServiceConnect(CytevelService service) {
		super.onServiceConnect(service);
		// Registers for player callbacks; onSongLoaded uses them to refresh the list.
		getSongPlayer().addOnSongChangedListener(this);
		Intent in = new Intent("com.predictsystems.player.service.next");
		ComponentName serviceName = new ComponentName(this, CytevelService.class);
		in.setComponent(serviceName);
		sendBroadcast(in);
		// The adapter is first created here, so getListAdapter returns null until the service
		// connects.
		setListAdapter(initializeAdapter());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mViewMode == SongContainerActivity.PLAYLIST_MODE) {
			// In playlist mode the container is assumed to be a Playlist.
			Playlist playlist = (Playlist) mSongContainer;
			// only playlists without flag 1 can be deleted or edited
			if ((playlist.getFlags() & Playlist.SYNCED_FLAGS_IMMUTABLE) == 0) {
				OptionMenuHelper.addDeletePlaylist(menu);
				OptionMenuHelper.addEditPlaylist(menu);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case OptionMenuHelper.MENU_EDIT_PLAYLIST: {
			intent = new Intent(this, EditPlaylistActivity.class);
			Bundle extras = new Bundle();
			extras.putSerializable("playlist", mSongContainer);
			intent.putExtras(extras);
			// Started for result so that an edit returning REFRESH_SOURCE_RESULT_CODE reloads the
			// list in onActivityResult.
			startActivityForResultWithBreadCrumb(intent, SONG_REQUESTCODE);
			break;
		}
		case OptionMenuHelper.MENU_DELETE_PLAYLIST: {
			showDialog(DELETE_PLAYLIST_DIALOG);

			break;
		}
		}
		// Every item, handled or not, is also passed on to the base class.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when an item in the list is selected. Starts playback with the selected song, or with a random song
	 * when the shuffle header was selected.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Song current = null;
		// Tapping the header leaves current null, and the task then picks a random start song.
		if (!view.equals(mShuffleHeader)) {
			// The header occupies list row 0, so with a header present a tap on row 3 maps to
			// adapter item 2. Without a header the position is used unchanged.
			position -= mShuffleHeader == null ? 0 : 1;
			current = ((ListviewItem<Song>) getListAdapter().getItem(position)).getWrappedObject();
			if (current == null) {
				return;
			}
		}
		StartNowPlayingTask task = new StartNowPlayingTask(SongListActivity.this, mListSource, current);
		task.execute((Void) null);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;

		switch (id) {
		case DELETE_PLAYLIST_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete playlist?");
			builder.setMessage("Really delete this playlist?");
			builder.setPositiveButton("Yes", this);
			builder.setNegativeButton("No", null);
			dialog = builder.create();
			break;
		case DOWNLOAD_SONG_PROMPT:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Download");
			builder.setMessage("Do you want to download this song ?");
			builder.setPositiveButton("Yes", this);
			builder.setNegativeButton("No", null);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Positive-button handler. It deletes mSongContainer as a Playlist, then reports
	 * REFRESH_SOURCE_RESULT_CODE to the caller and closes.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Playlist playlist = (Playlist) mSongContainer;

		try {

			getDataBaseAdapter().getPlaylistAdapter().delete(playlist, null);

		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
			// On failure the activity stays open and sets no result.
			StatusHandler.showToast("playlist not deleted", this);
			return;
		}
		setResult(REFRESH_SOURCE_RESULT_CODE);
		finish();
	}

	@Override
	protected int getTitleIconId() {
		// The priority is an explicit icon extra first, then one of the two known actions,
		// otherwise -1.
		if (mIconId != -1) {
			return mIconId;
		} else if (mAction.equals("com.predictsystems.player.VIEW_SONGS")) {
			return R.drawable.breadcrumb_songs_icon_selector;
		} else if (mAction.equals("com.predictsystems.player.VIEW_SONGS_SEARCH")) {
			return R.drawable.breadcrumb_search_icon_selector;
		}
		return -1;
	}

	private String getListenType() {
		// Uses "list" when the activity was opened without a container.
		return mSongContainer != null ? mSongContainer.getListenType() : "list";
	}

	@Override
	public AsyncTask<Object, Object, Object> getInitAsyncTask() {
		return null;
	}

	private ListAdapter initializeAdapter() {

		mListSource.setLocalOnly(CytevelApplication.isLocalOnly(getApplicationContext()));
		ListAdapter adapter;
		if (mViewMode == SongContainerActivity.PLAYLIST_MODE) {
			// Playlist mode uses the plain indexed adapter; every other mode uses the sectioned
			// one.
			adapter = new IndexArrayAdapter<Song>(this, R.layout.song_item, R.id.song_item, (ListSource) mListSource);
		} else {
			adapter = new SectionedIndexedArrayAdapter<Song>(this, R.layout.song_item, R.id.song_item, (ListSource) mListSource);
		}
		return adapter;

	}

	@Override
	protected String getTitle(Bundle extras) {
		return mSongContainer != null ? mSongContainer.getName() : super.getTitle(extras);
	}

	public void onSongPaused(Song song) {
	}

	public void onSongResumed(Song song) {
	}

	public void onSongStopped(Song song) {
	}

	public void notifyDatasetChanged() {
		ArrayAdapter<Song> adapter = (ArrayAdapter<Song>) getListAdapter();
		// The adapter is null until onServiceConnect has run.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Created in onCreate, so handleMessage runs on the UI thread no matter which thread
	 * onSongLoaded is called from.
	 */
	private class UpdateGuiHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case WHAT_UPDATE_GUI: {
				notifyDatasetChanged();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Builds the play queue in the background. onPostExecute either reports an error or installs
	 * the queue and opens the controls screen.
	 */
	private class StartNowPlayingTask extends AsyncTask<Void, Void, NextSongGenerator> {

		private final ListSource<SongItem> mSource;
		private final Context context;
		private Song mCurrent;
		/**
		 * Stays 0 when a queue is built.
		 */
		private int error;

		public StartNowPlayingTask(Context ctx, ListSource<SongItem> source, Song current) {
			context = ctx;
			mSource = source;
			mCurrent = current;
		}

		@Override
		protected NextSongGenerator doInBackground(Void... params) {
			NextSongGenerator playList = null;
			try {
				int pos = 0;
				List<Integer> idList;
				// Cytevel mode takes its ids from the shuffle generator and ignores mSource, so
				// pos stays 0.
				if (mCytevelMode) {
					// The cast assumes the factory returns a FetchNextSongListGenerator for
					// cytevel shuffles.
					FetchNextSongListGenerator generator = (FetchNextSongListGenerator) SongGeneratorFactory
							.newInstinctiveSongShuffle(mCurrent);
					List<Song> songs = generator.getSongs();
					idList = new ArrayList<Integer>(songs.size());
					for (Song song : songs) {
						idList.add(song.getId());
					}
				} else {
					idList = mSource.getIds();
					if (idList.isEmpty()) {
						// no songs
						error = -1;
						return null;
					}
					if (mCurrent != null) {
						// Finds the index of the tapped song. For ids [7, 3, 9] and a tapped id of
						// 9, pos ends at 2. If the id is absent, pos ends equal to the list size.
						for (Integer id : idList) {
							if (mCurrent.getId().equals(id)) {
								break;
							}
							pos++;
						}
					} else {
						// Shuffle case: the shuffled list becomes the play order, and its first id
						// is the start song, so pos 0 points at that song.
						Collections.shuffle(idList);
						Integer randomId = idList.get(0);
						// Builds a condition such as "song_id = 42" for the single-song lookup.
						mCurrent = getDataBaseAdapter().getSongAdapter().selectSingleSong(
								String.format("%s = %d", "song_id", randomId));
					}
				}
				// Playback follows idList in its current order, which is the shuffled order when
				// shuffling.
				ListSource<SongItem> playSource = new MusicPlayerSource(idList);
				playSource.fetchInitData(null);
				ListSourceGenerator generator = new ListSourceGenerator(mCurrent, getListenType(),
						getDataBaseAdapter(), playSource, idList.size());
				// Starts the generator at the start song's index within idList.
				generator.setPosition(pos);
				playList = generator;
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage(), e);
				// songs that cannot be read leave nothing to play
				error = -1;
			}
			return playList;

		}

		@Override
		protected void onPostExecute(NextSongGenerator generator) {
			// A null generator means no playback. Only -1 is set here, for no songs or songs that
			// could not be read.
			if (generator == null) {
				String s = "";
				switch (error) {
				case -1:
					s = "no songs to play";
					break;
				case 1:
					s = "no peers";
					break;
				case 2:
					s = "no connection";
					break;
				}
				StatusHandler.showToast(s, context);
			} else {
				// The new queue goes to the player with repeat mode 0 before the controls screen
				// opens.
				getSongPlayer().setNextSongGenerator(generator);
				getSongPlayer().setRepeatMode(0);
				Intent intent = new Intent(context, ControlsMenu.class);
				startActivityWithBreadCrumb(intent);
			}

		}

	}

	@Override
	public void onDatabaseReplaced() {
		// Rebuilds the list only while the service is bound, the same condition under which
		// onServiceConnect builds the first adapter.
		if (getService() != null) {
			setListAdapter(initializeAdapter());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SONG_REQUESTCODE && resultCode == REFRESH_SOURCE_RESULT_CODE) {
			if (getService() != null) {
				onDatabaseReplaced();
			}
		}
	}

	@Override
	public void onSongPlayed(int streamId, Song a) {
	}

	@Override
	public void onSongLoaded(Song a) {
		// Posts to the UI-thread handler instead of touching the adapter directly.
		mHandler.sendEmptyMessage(WHAT_UPDATE_GUI);
	}

	@Override
	public void onStreamingStatus(boolean starting, Song song) {

	}

	@Override
	public void onSongStreamingUpdate(Song a, long remaining, long total) {
	}
}
