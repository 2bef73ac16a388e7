/*
 * Shows one browsable list chosen by the view-mode extra: playlists, artists, albums or recognized
 * songs. The list source is picked when the player service connects, and the list adapter is
 * rebuilt from it after any change: resume, delete, sync toggle, create, rename, a child
 * activity's refresh result or a replaced database. In playlist mode a context menu edits,
 * renames, deletes or toggles the sync mark of a playlist, and an optional header row opens a
 * create dialog. Database writes run in AsyncTasks, and their results are applied on the UI
 * thread. Song-loaded events from the player only redraw the current adapter through a handler.
 */
package com.cytevel.player.listactivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.cytevel.guiutil.SectionedIndexedArrayAdapter;
import com.cytevel.handler.StatusHandler;
import com.cytevel.model.ListviewItem;
import com.cytevel.model.PlaylistItem;
import com.cytevel.model.sources.AlbumSource;
import com.cytevel.model.sources.ArtistSource;
import com.cytevel.model.sources.ListSource;
import com.cytevel.model.sources.PlaylistSource;
import com.cytevel.model.sources.RecognizedSource;
import com.cytevel.player.R;
import com.cytevel.player.activity.AbstractCytevelActivity;
import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.service.CytevelService;

import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;

import java.sql.SQLException;
import java.util.ArrayList;

public class SongContainerActivity extends AbstractCytevelActivity implements DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener, SongActionListener {
	public static final String BUNDLE_FILTER = "filter";
	/**
	 * Intent extra holding one of the four mode constants below; it sets the list source, row
	 * layout and title icon.
	 */
	public static final String BUNDLE_VIEWMODE = "com.predictsystems.PlaylistActivity.VIEW_MODE";
	public static final int PLAYLIST_MODE = 1;
	public static final int ARTIST_MODE = 2;
	public static final int ALBUM_MODE = 3;
	public static final int RECOGNIZED_MODE = 4;

	private static final String TAG = "SongContainerActivity";
	/**
	 * Playlist picked for renaming in the context menu; the rename dialog reads it each time it is
	 * prepared.
	 */
	private Playlist mSelectedPlaylist;
	private UpdateGuiHandler mHandler;
	private EditText mPlaylistText;
	private int mViewMode;
	/**
	 * Header row offering "New Playlist"; stays null unless the launching intent asked for it, and
	 * the click and position logic test for that.
	 */
	private View mCreatePlaylistHeader;
	/**
	 * Set only in onServiceConnect, so initializeAdapter must not run before the service has
	 * connected.
	 */
	private ListSource mListSource = null;
	private ListView mSongsView;

	@Override
	public void onCreate(Bundle icicle) {

		super.setContentView(R.layout.songlist);
		this.mHandler = new UpdateGuiHandler();

		Intent intent = getIntent();
		// A missing mode extra reads as 0, which matches none of the mode constants.
		this.mViewMode = intent.getExtras().getInt(BUNDLE_VIEWMODE);

		if (this.mViewMode == PLAYLIST_MODE) {
			// Playlist mode always reports a refresh to the caller, since playlists can change
			// here.
			setResult(REFRESH_SOURCE_RESULT_CODE);
		}

		mSongsView = (ListView) findViewById(android.R.id.list);

		/**
		 * Fügt den Header "New Playlist" ein.
		 */
		Bundle bundleExtras = intent.getExtras();
		// The header is added before any adapter is set, because older ListView versions reject
		// addHeaderView after setAdapter.
		if (bundleExtras != null) {
			boolean b = bundleExtras.getBoolean("com.cytevel.player.SongListActivity.add_header", false);
			if (b) {
				mCreatePlaylistHeader = View.inflate(this, R.layout.create_playlist_item, null);
				mSongsView.addHeaderView(mCreatePlaylistHeader);
			}
		}

		super.onCreate(icicle);

		this.setOnItemClickListener(this);
		registerForContextMenu(getListView());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Before the service connects there is no list source; onServiceConnect builds the first
		// adapter instead.
		if (getService() != null) {
			setListAdapter(initializeAdapter());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the listener registration made in onServiceConnect.
		getSongPlayer().removeOnSongChangedListener(this);
	}

	@Override
	public void onServiceConnect(CytevelService service) {
		super.onServiceConnect(service);

		// Registering here lets onSongLoaded refresh the list; onDestroy removes it.
		getSongPlayer().addOnSongChangedListener(this);

		switch (mViewMode) {
		case PLAYLIST_MODE:
			mListSource = new PlaylistSource();
			break;
		case ARTIST_MODE:
			mListSource = new ArtistSource();
			break;
		case ALBUM_MODE:
			mListSource = new AlbumSource();
			break;
		case RECOGNIZED_MODE:
			mListSource = new RecognizedSource();
			break;
		}
		setListAdapter(initializeAdapter());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (mViewMode == PLAYLIST_MODE) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Header rows report an id of -1 from a header-wrapping adapter, so this skips the
			// "New Playlist" row. The row id is then used as the adapter index, which relies on
			// ids matching item positions as ArrayAdapter's do.
			if (info.id >= 0) {
				final PlaylistItem pi = (PlaylistItem) getListAdapter()
						.getItem((int) info.id);
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.playlist_context_menu, menu);

				// flag bit 1 marks playlists that must not be edited, deleted or renamed
				if ((pi.getWrappedObject().getFlags() & Playlist.SYNCED_FLAGS_IMMUTABLE) > 0) {
					menu.findItem(R.id.playlist_context_edit).setEnabled(false);
					menu.findItem(R.id.playlist_context_delete).setEnabled(
							false);
					menu.findItem(R.id.playlist_context_rename).setEnabled(
							false);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Uses the row id as the item index, the same way onCreateContextMenu does.
		final PlaylistItem pi = (PlaylistItem) getListAdapter().getItem(
				(int) info.id);

		switch (item.getItemId()) {
		case (R.id.playlist_context_edit): {
			Intent intent = new Intent(this, EditPlaylistActivity.class);
			Bundle extras = new Bundle();
			extras.putSerializable("playlist",
					pi.getWrappedObject());
			extras.putString("com.predictsystems.player.TITLE_TEXT",
					pi.getWrappedObject().getName());

			intent.putExtras(extras);
			// The playlist itself and its name go to the editor; any changes come back through
			// onActivityResult.
			startActivityWithBreadCrumb(intent);
			handled = true;
			break;
		}

		case (R.id.playlist_context_rename): {
			mSelectedPlaylist = pi.getWrappedObject();
			// onPrepareDialog reads mSelectedPlaylist, so it must be set before showDialog.
			showDialog(RENAME_PLAYLIST_DIALOG);

			handled = true;
			break;
		}

		case (R.id.playlist_context_delete): {
			// The delete runs off the UI thread; onPostExecute rebuilds the list on the UI thread
			// even if the delete only logged an error.
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						getDataBaseAdapter().getPlaylistAdapter().delete(
								pi.getWrappedObject(), null);
					} catch (SQLException e) {
						Log.e(TAG, e.getMessage());
					}
					return null;
				}

				@Override
				public void onPostExecute(Void result) {
					setListAdapter(initializeAdapter());
				}
			};

			task.execute((Void) null);

			handled = true;
			break;
		}

		case (R.id.playlist_context_sync): {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						Playlist playlist = pi.getWrappedObject();
						// toggles the synchable bit of the NS flags
						boolean nsFlagsSynchable = (playlist.getNSFlags() & Playlist.NOTSYNCED_FLAGS_SYNCED) > 0;

						getDataBaseAdapter().getPlaylistAdapter()
								.markSynchable(pi.getWrappedObject(),
										!nsFlagsSynchable);
					} catch (SQLException e) {
						Log.e(TAG, e.getMessage());
					}
					return null;
				}

				@Override
				public void onPostExecute(Void result) {
					setListAdapter(initializeAdapter());
				}
			};

			task.execute((Void) null);

			handled = true;
			break;
		}

		default: {
			handled = super.onContextItemSelected(item);
		}
		}

		return handled;

	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position counts the header row, so one is subtracted when the header exists: with a
		// header, tapping position 3 opens adapter item 2.
		int addon = 1;
		if (mCreatePlaylistHeader == null) {
			addon = 0;
		}

		if (v.equals(mCreatePlaylistHeader)) {
			showDialog(CREATE_PLAYLIST_DIALOG);
		} else {
			ListviewItem item = (ListviewItem) getListAdapter().getItem(
					position - addon);
			// Each list item decides itself what a tap does, such as opening its songs.
			item.onItemClick(this, parent, v, position, id);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Reloads only for the default request code, and only if the child activity reported a
		// refresh.
		if (requestCode == DEFAULT_REQUEST_CODE && resultCode == REFRESH_SOURCE_RESULT_CODE) {
			if (getService() != null) {
				setListAdapter(initializeAdapter());
			}
		}

	}

	/**
	 * Both dialogs share one layout; only the title differs here, and buttons and text are wired
	 * in onPrepareDialog each time the dialog is shown.
	 */
	public Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {
		case RENAME_PLAYLIST_DIALOG: {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.edittextview);
			dialog.setTitle("Rename Playlist");
			break;
		}
		case CREATE_PLAYLIST_DIALOG: {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.edittextview);
			dialog.setTitle("Create New Playlist");
			break;
		}

		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		return dialog;
	}

	protected void onPrepareDialog(int index, final Dialog dialog) {

		switch (index) {

		case RENAME_PLAYLIST_DIALOG: {
			// Runs on every show, so the title and text always match the playlist currently
			// selected.
			dialog.setTitle("Rename " + mSelectedPlaylist.getName());
			final EditText et = (EditText) dialog
					.findViewById(R.id.create_playlist_edit_text);
			et.setText(mSelectedPlaylist.getName());
			Button ok = (Button) dialog.findViewById(R.id.Positive);

			Button cancel = (Button) dialog.findViewById(R.id.Negative);

			// Renaming does not change the sync mark, so the checkbox is hidden.
			dialog.findViewById(R.id.create_playlist_cb_sync).setVisibility(
					View.GONE);

			// One listener serves both buttons and dispatches on the clicked view's id.
			android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (v.getId() == R.id.Positive) {

						String name = et.getText().toString().trim();
						// The name is set on the in-memory playlist before the database call; a
						// failed rename reloads the list from the database. An empty name is
						// refused, as when creating.
						if (name.length() > 0) {
							mSelectedPlaylist.setName(name);
							new RenamePlaylistTask(mSelectedPlaylist).execute((Void[]) null);
						} else {
							StatusHandler.showToast("name is empty", SongContainerActivity.this);
						}
					} else if (v.getId() == R.id.Negative) {
						SongContainerActivity.this.dismissDialog(RENAME_PLAYLIST_DIALOG);
					}
				}
			};

			ok.setOnClickListener(listener);
			cancel.setOnClickListener(listener);
			break;
		}
		case CREATE_PLAYLIST_DIALOG: {
			final EditText et = (EditText) dialog
					.findViewById(R.id.create_playlist_edit_text);

			// Each showing resets the text, so a name typed earlier is not kept.
			et.setText("Untitiled");
			Button ok = (Button) dialog.findViewById(R.id.Positive);

			Button cancel = (Button) dialog.findViewById(R.id.Negative);
			final CheckBox cb = (CheckBox) dialog
					.findViewById(R.id.create_playlist_cb_sync);
			final Activity activity = this;

			android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (v.getId() == R.id.Positive) {
						String name = et.getText().toString().trim();
						// A trimmed name needs at least two characters; a single character gets
						// the same toast as an empty name.
						if (name.length() > 1) {

							Playlist playlist = new Playlist(name);
							// A checked box creates the playlist already marked as synced in its
							// NS flags.
							if (cb.isChecked()) {
								playlist
										.setNSFlags(Playlist.NOTSYNCED_FLAGS_SYNCED);
							}

							// The dialog stays open until the insert succeeds; InsertPlaylistTask
							// closes it.
							new InsertPlaylistTask(playlist).execute((Void[]) null);
						} else {
							StatusHandler
									.showToast("name is empty", activity);
						}

					} else if (v.getId() == R.id.Negative) {
						SongContainerActivity.this.dismissDialog(CREATE_PLAYLIST_DIALOG);
					}
				}
			};

			ok.setOnClickListener(listener);
			cancel.setOnClickListener(listener);
			break;
		}

		}
		super.onPrepareDialog(index, dialog);
	}

	/**
	 * Inserts a new playlist off the UI thread and reports success as a Boolean to onPostExecute.
	 */
	private class InsertPlaylistTask extends AsyncTask<Void, Void, Boolean> {

		private final Playlist _playlist;

		public InsertPlaylistTask(Playlist playlist) {
			_playlist = playlist;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				getDataBaseAdapter().getPlaylistAdapter().insert(_playlist);
				result = true;
			} catch (SQLException e) {
				result = false;
			} catch (SQLiteConstraintException e) {
				result = false;
			}
			return result;
		}

		@Override
		public void onPostExecute(Boolean result) {
			// On failure the create dialog stays open so the user can type another name.
			if (result) {
				SongContainerActivity.this.dismissDialog(CREATE_PLAYLIST_DIALOG);
				setListAdapter(initializeAdapter());
			} else {
				StatusHandler.showToast("name busy",
						SongContainerActivity.this);
			}
		}
	}

	/**
	 * The list reloads whether or not the rename succeeded. If it fails, including on a name in
	 * use, the dialog stays open with a toast so the user can pick another name.
	 */
	private class RenamePlaylistTask extends AsyncTask<Void, Void, Boolean> {

		private final Playlist _playlist;

		public RenamePlaylistTask(Playlist playlist) {
			_playlist = playlist;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				// The playlist already carries the new name from the dialog; both exception types
				// report false, as in InsertPlaylistTask.
				getDataBaseAdapter().getPlaylistAdapter().rename(_playlist);
				result = true;
			} catch (SQLException e) {
				result = false;
			} catch (SQLiteConstraintException e) {
				result = false;
			}
			return result;
		}

		@Override
		public void onPostExecute(Boolean result) {
			if (result) {
				SongContainerActivity.this.dismissDialog(RENAME_PLAYLIST_DIALOG);
			} else {
				StatusHandler.showToast("name busy", SongContainerActivity.this);
			}
			// Runs in both branches, so a failed rename shows the names stored in the database
			// again.
			setListAdapter(initializeAdapter());
		}
	}

	public void onClick(DialogInterface dialog, int which) {

		String playlistName = mPlaylistText.getText().toString();
		Playlist filter = new Playlist();
		filter.setName(playlistName);

		try {
			// single quotes are doubled so the name cannot break out of the literal
			ArrayList<Playlist> ps = getDataBaseAdapter().getPlaylistAdapter()
					.select(
							String.format("%s = '%s'",
									"playlist_name", playlistName.replace("'", "''")),
							0, -1);

			if (!ps.isEmpty()) {
				Toast toast = Toast.makeText(this, R.string.playlist_available,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 10, 0);
				toast.show();
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Built in onCreate on the UI thread, the no-argument Handler is bound to the main looper, so
	 * handleMessage can touch the list whichever thread sent the message.
	 */
	private class UpdateGuiHandler extends Handler {

		public UpdateGuiHandler() {
			super();
		}

		public void handleMessage(Message msg) {

			// The message content is ignored; every message only redraws the current rows. Nothing
			// happens if no adapter is set yet.
			ArrayAdapter adapter = (ArrayAdapter) getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected int getTitleIconId() {
		int iconId = 0;
		// An unknown mode leaves the icon id at 0.
		switch (mViewMode) {
		case PLAYLIST_MODE:
			iconId = R.drawable.breadcrumb_playlists_icon_selector;
			break;
		case ARTIST_MODE:
			iconId = R.drawable.breadcrumb_artists_icon_selector;
			break;
		case ALBUM_MODE:
			iconId = R.drawable.breadcrumb_albums_icon_selector;
			break;
		case RECOGNIZED_MODE:
			iconId = R.drawable.breadcrumb_history_icon_selector;
			break;
		}
		return iconId;
	}

	public AsyncTask<Object, Object, Object> getInitAsyncTask() {
		return null;
	}

	private String getNextPlaylistName() {

		String playlistname = null;
		try {
			ArrayList<Playlist> playlists = getDataBaseAdapter()
					.getPlaylistAdapter().select(null, 0, -1);
			int c = 0;
			String ext = "";

			while (true) {
				String currname = "New Playlist " + ext;
				boolean isFree = true;

				for (Playlist playlist : playlists) {
					if (playlist.getName().equals(currname)) {
						isFree = false;
						break;
					}
				}

				if (isFree) {
					playlistname = currname;
					break;
				}

				c++;
				ext = "(" + c + ")";
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return playlistname;
	}

	private SectionedIndexedArrayAdapter initializeAdapter() {
		int itemId = 0;
		int textViewId = R.id.playlist_item;
		// Artist mode shares the playlist row layout; recognized mode also switches the text view
		// id to the song row's.
		switch (mViewMode) {
		case PLAYLIST_MODE:
			itemId = R.layout.playlist_item;
			break;
		case ARTIST_MODE:
			itemId = R.layout.playlist_item;
			break;
		case ALBUM_MODE:
			itemId = R.layout.album_item;
			break;
		case RECOGNIZED_MODE:
			itemId = R.layout.song_item;
			textViewId = R.id.song_item;
		}

		// Read again on every rebuild, so a change to the local-only setting shows on the next
		// reload.
		mListSource
				.setLocalOnly(CytevelApplication.isLocalOnly(this.getApplicationContext()));

		// A fresh adapter is built on each call instead of refreshing the old one, so callers
		// replace the list adapter with the result.
		return new SectionedIndexedArrayAdapter<>(
				this, itemId, textViewId, mListSource);
	}

	/**
	 * Pause, resume, stop, streaming and play events do not change this list, so these callbacks
	 * do nothing.
	 */
	@Override
	public void onSongPaused(Song song) {

	}

	@Override
	public void onSongResumed(Song song) {

	}

	@Override
	public void onSongStopped(Song song) {

	}

	@Override
	public void onDatabaseReplaced() {
		// Rebuilds only once the service has connected, and also tells the caller to refresh,
		// since its data came from the old database.
		if (getService() != null) {
			setListAdapter(initializeAdapter());
			setResult(REFRESH_SOURCE_RESULT_CODE);
		}
	}

	@Override
	public void onSongStreamingUpdate(Song song, long off, long len) {

	}

	@Override
	public void onStreamingStatus(boolean status, Song song) {

	}

	@Override
	public void onSongLoaded(Song song) {
		// Player callbacks may arrive off the UI thread, so the redraw goes through the handler;
		// the value 1 is not read.
		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void onSongPlayed(int id, Song song) {

	}
}
