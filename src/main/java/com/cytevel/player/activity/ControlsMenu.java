/*
 * Runs the now-playing screen: it shows the current song's cover art, elapsed time, duration, a
 * seek bar and a streaming-progress bar, and offers menus to add the song to a playlist, jump to
 * its album or artist, or pick an alternative cover. Setup is finished in onServiceConnect, which
 * creates the ControlHandler, wires the seek bar to the service, registers as song and artwork
 * listener and starts the timer that drives onTick. Player and artwork callbacks package their
 * data into messages sent through abstractSendMessage, and abstractHandleMessage applies them to
 * the views. Alternative covers flow from the search menu item through a progress dialog into
 * handleSearchArtworks, which builds a similarity-filtered gallery whose choice is saved through
 * the service. A ConfigurationUnit carries the open gallery, its song and the progress-dialog
 * state across a configuration change.
 */
package com.cytevel.player.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevel.guiutil.IndexArrayAdapter;
import com.cytevel.guiutil.TimerControl;
import com.cytevel.guiutil.TimerListener;
import com.cytevel.handler.StatusHandler;
import com.cytevel.listener.SeekBarListener;
import com.cytevel.model.PlaylistItem;
import com.cytevel.model.sources.ListSource;
import com.cytevel.model.sources.PlaylistSource;
import com.cytevel.model.sources.SongContainerSource;
import com.cytevel.player.R;
import com.cytevel.player.listactivity.SongListActivity;
import com.cytevel.player.receiver.SearchArtworkReceiver;
import com.cytevel.player.service.CytevelService;
import com.cytevel.player.view.ControlSeekBar;
import com.cytevel.util.ArtworkManager;
import com.cytevel.util.Formatter;
import com.cytevel.util.ImageProcessing;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.models.Artwork;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;
import cytevel.javacore.tasks.HostCommunicationTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the player, timer, artwork-download, artwork-decode and long-click callbacks itself,
 * so the same instance is registered with the song player, TimerControl, the core artwork listener
 * list and ArtworkManager.
 */
public class ControlsMenu extends AbstractCytevelActivity implements
		SongActionListener, TimerListener, HostCommunicationTask.ArtworkDownloadListener,
		ArtworkManager.ArtworkDecodedListener, View.OnLongClickListener {
	/**
	 * Codes for msg.what, switched on in abstractHandleMessage; callbacks such as onSongLoaded and
	 * onArtworkDecoded send these through abstractSendMessage instead of updating views directly.
	 */
	public static final int SONG_CHANGED_MESSAGE = 1;

	public static final int SONG_STOPPED = 2;

	public static final int SET_SIMILAR_SONGS = 3;

	public static final int SHOW_TOAST_MESSAGE = 4;

	public static final int SET_ARTWORK_MESSAGE = 5;

	/**
	 * Within SHARE_MESSAGE only the "code" value 4 is acted on; it opens the "url" entry of the
	 * attached map in a viewer activity.
	 */
	public static final int SHARE_MESSAGE = 6;

	private static final String TAG = "ControlsMenu";

	private ImageView mAlbumPicture;

	private ControlSeekBar mSongSeekBar;
	
	private ControlSeekBar mStreamingSeekbar;

	private TextView mSongDurationView;

	private TextView mSongPositionView;

	private TimerControl mTimerControl;

	private ControlHandler mControlHandler;

	private Song mCurrentSong;

	/**
	 * Static, so a request made through setWarningOnDisplay before this activity exists is still
	 * seen; onStart shows the first-start toast once and clears it.
	 */
	private static boolean showWarning = false;

	private final ImageFlipper mFlipper = new ImageFlipper();

	/**
	 * The two stacked images the cover flips between; mAlbumPicture points at whichever one
	 * currently shows and stays null until the first setCoverArt call, which is why that first
	 * call does not animate.
	 */
	private ImageView mAlbumPicture1;

	private ImageView mAlbumPicture2;

	/**
	 * Static cache of the last title built from a bundle, returned when getTitle is asked with a
	 * null bundle; it starts as an empty string.
	 */
	private static String mTitle = "";

	private Dialog mArtworkDialog;

	/**
	 * Backs the alternative-artwork gallery; set by handleSearchArtworks or restored from
	 * mConfigurationUnit, and cleared when the gallery dialog is dismissed or the activity is
	 * destroyed.
	 */
	private PreferredArtworkImageAdapter mAdapter;

	private ProgressDialog mProgressDialog;

	/**
	 * True while the built-in thumb is shown instead of real artwork; PreferredArtworkImageAdapter
	 * then has no current picture to compare against and does not append the thumb as a choice.
	 */
	private boolean isDefaultArtwork;

	/**
	 * Non-null only when this instance was recreated after a configuration change; it then also
	 * marks playback as already running.
	 */
	private ConfigurationUnit mConfigurationUnit;

	private SearchArtworkReceiver mReceiver;

	/**
	 * When false, onServiceConnect starts playback with playCurrent; when true the current
	 * playback is left untouched.
	 */
	private boolean isNowPlaying;

	private int mIconId;

	private IndexArrayAdapter<Playlist> mPlaylistAdapter;
	
	/**
	 * Kept even when onPrepareDialog returns early for lack of a service, so onServiceConnect can
	 * fill its list once the service is bound.
	 */
	private Dialog mPlaylistDialog;
	
	/**
	 * Buffered share of the current file as a percentage, written by onSongStreamingUpdate, reset
	 * to 0 on song change or play, and pushed to mStreamingSeekbar on every tick.
	 */
	private int mStreamingProgress;
	
	private boolean mIsBreadCrumbItemClickable = true; 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		OptionMenuHelper.addAddToPlaylist(menu);
		OptionMenuHelper.addFromAlbum(menu);
		OptionMenuHelper.addFromArtist(menu);
		OptionMenuHelper.addSearchArtwork(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The artwork search is enabled only for a current song with no embedded artwork, a known
		// artwork and a server id.
		MenuItem item = menu.findItem(OptionMenuHelper.MENU_SEARCH_ARTWORKS);

		final Song song = getService().getSongPlayer().getCurrentSong();

		// getService() is dereferenced without a null check here, so this assumes the service is
		// bound when the menu opens.
		item.setEnabled(song != null
				&& !ArtworkManager.isEmbeddedArtworkAvailable(this, song)
				&& song.getArtwork() != null && song.getServerId() != null);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Opens SongListActivity on the current song's artist (view mode 2) with a breadcrumb trail;
	 * does nothing without a player or a current song.
	 */
	private void navigateToArtist() {
		if (getSongPlayer() != null && getSongPlayer().getCurrentSong() != null) {
			Song song = getSongPlayer().getCurrentSong();
			Intent intent = new Intent(this, SongListActivity.class);
			Bundle extras = new Bundle();
			intent.setAction("com.predictsystems.player.VIEW_ARTISTS");
			extras.putInt("com.predictsystems.PlaylistActivity.VIEW_MODE", 2);
			extras.putSerializable("com.predictsystems.ListActivity.PARENT_ITEM", song.getArtist());
			extras.putSerializable(
					"com.predictsystems.ListActivity.LIST_SOURCE",
					new SongContainerSource(song.getArtist()));
			extras.putString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL",
					BreadCrumbTrail.Type.BREADCRUMB.toString());
			intent.putExtras(extras);
			BreadCrumbTrail.retainToLibrary();
			startActivity(intent);
		}

	}

	/**
	 * Same as navigateToArtist but for the current song's album, with view mode 3 and the
	 * VIEW_ALBUMS action.
	 */
	private void navigateToAlbum() {
		if (getSongPlayer() != null && getSongPlayer().getCurrentSong() != null) {
			Song song = getSongPlayer().getCurrentSong();
			Intent intent = new Intent(this, SongListActivity.class);
			Bundle extras = new Bundle();
			intent.setAction("com.predictsystems.player.VIEW_ALBUMS");
			extras.putInt("com.predictsystems.PlaylistActivity.VIEW_MODE", 3);
			extras.putSerializable("com.predictsystems.ListActivity.PARENT_ITEM",
					song.getAlbum());
			extras.putSerializable("com.predictsystems.ListActivity.LIST_SOURCE",
					new SongContainerSource(song.getAlbum()));
			extras.putString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL",
					BreadCrumbTrail.Type.BREADCRUMB.toString());
			intent.putExtras(extras);
			BreadCrumbTrail.retainToLibrary();
			startActivity(intent);
		}

	}

	/**
	 * Called by the platform before a configuration change; onServiceConnect reuses the returned
	 * unit only if the current song still equals the saved one.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		ConfigurationUnit unit = new ConfigurationUnit();
		unit._adapter = mAdapter;
		unit._song = mCurrentSong;
		unit._showProgress = mProgressDialog != null
				&& mProgressDialog.isShowing();
		return unit;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each branch falls through to the superclass call below, so the superclass also sees
		// every item.
		switch (item.getItemId()) {
		case OptionMenuHelper.MENU_FROM_ALBUM:
			navigateToAlbum();
			break;
		case OptionMenuHelper.MENU_FROM_ARTISTS:
			navigateToArtist();
			break;
		case OptionMenuHelper.MENU_SEARCH_ARTWORKS:
			// The progress dialog is shown before the search starts; handleSearchArtworks
			// dismisses it only when usable results arrive while it is still showing.
			showProgressDialog();
			getService().searchAlternativeArtworks();
			break;
		// Opens the playlist picker only in player state 2.
		case OptionMenuHelper.MENU_ADD_TO_PLAYLIST:
			if (getSongPlayer() != null
					&& getSongPlayer().getState() == 2)
				showDialog(ADD_CURRENT_TO_PLAYLIST_DIALOG);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public static void setWarningOnDisplay() {
		showWarning = true;
	}

	@Override
	public void onCreate(Bundle icicle) {

		// The starting intent must carry extras; with none, getExtras returns null and the next
		// line throws.
		final Bundle extras = getIntent().getExtras();
		String type = extras.getString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL");
		this.setContentView(R.layout.controls);
		
		// The "play songs like" entry is not clickable in the bread crumb trail
		if(extras.getInt("com.predictsystems.player.ICON_ID") == R.drawable.breadcrumb_play_songs_like_icon_selector)
			mIsBreadCrumbItemClickable = false;
		
		super.onCreate(icicle);
		if (type != null) {
			// type must name a BreadCrumbTrail.Type constant, since valueOf throws
			// IllegalArgumentException on any other string.
			BreadCrumbTrail.deleteControlsMenu(BreadCrumbTrail.Type.valueOf(type));
		}
		mTimerControl = new TimerControl(this);
		mSongPositionView = (TextView) findViewById(R.id.song_position);
		mSongDurationView = (TextView) findViewById(R.id.song_duration);
		mAlbumPicture1 = (ImageView) findViewById(R.id.albumpicture1);
		mAlbumPicture2 = (ImageView) findViewById(R.id.albumpicture2);
		mConfigurationUnit = (ConfigurationUnit) getLastNonConfigurationInstance();

		// A restored unit means the activity is being rebuilt around a song that is already
		// playing, so the PLAY extra is ignored.
		if (mConfigurationUnit != null) {
			isNowPlaying = true;
		} else {
			isNowPlaying = extras.getBoolean("com.predictsystems.controlmenu.PLAY");
		}

		// Long-clicking the artwork area opens the actions dialog through onLongClick.
		View imagelayout = findViewById(R.id.AlbumPictureLayout);
		imagelayout.setLongClickable(true);
		imagelayout.setOnLongClickListener(this);
		mSongSeekBar = (ControlSeekBar) findViewById(R.id.seek);
		mStreamingSeekbar = (ControlSeekBar) findViewById(R.id.seek_streaming);
		// The streaming bar only displays buffering progress and takes no user input.
		mStreamingSeekbar.setClickable(false);
		mStreamingSeekbar.setEnabled(false);
	}

	@Override
	public void onPrepareDialog(int id, final Dialog dialog) {
		switch (id) {
		// The create-playlist dialog closes on cancel or after a successful insert, not when the
		// name is rejected.
		case CREATE_PLAYLIST_DIALOG:
			final EditText et = (EditText) dialog
					.findViewById(R.id.create_playlist_edit_text);
			// The default name is written again every time the dialog is shown, discarding what
			// was typed before.
			et.setText("Untitiled");
			final Button ok = (Button) dialog
					.findViewById(R.id.Positive);
			final Button cancel = (Button) dialog
					.findViewById(R.id.Negative);

			final CheckBox syncCheckBox = (CheckBox) dialog
					.findViewById(R.id.create_playlist_cb_sync);
			
			final ControlsMenu menu = this;
			
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.Positive) {
						String name = et.getText().toString().trim();
						// The trimmed name needs at least two characters; "  a " trims to "a" of
						// length 1 and gets the same "name is empty" toast as a blank field.
						if (name.length() > 1) {
							Playlist playlist = new Playlist(name);
							
							ArrayList<Song> songs = new ArrayList<Song>();
							// The new playlist starts with just the song playing at the moment OK
							// is pressed.
							songs.add(getSongPlayer().getCurrentSong());
							
							playlist.setSongs(songs);
							if(syncCheckBox.isChecked())
								playlist.setNSFlags(1);

							// The insert runs in the background; InsertPlaylistTask closes this
							// dialog only when the insert succeeds.
							new InsertPlaylistTask(playlist).execute((Void[]) null);
						} else {
							StatusHandler.showToast("name is empty", menu);
						}
					} else if (v.getId() == R.id.Negative) {
						dismissDialog(CREATE_PLAYLIST_DIALOG);
					}

				}
			};
			ok.setOnClickListener(listener);
			cancel.setOnClickListener(listener);
			break;
		case ADD_CURRENT_TO_PLAYLIST_DIALOG:
			// Stored before the service check so that onServiceConnect can attach the list to this
			// dialog later.
			mPlaylistDialog = dialog;
			if(getService()==null)
				return;
			ListView listview = (ListView) dialog
					.findViewById(android.R.id.list);
			// DialogPlaylistSource prepends a "Create New Playlist" row, which is why position 0
			// below opens the create dialog and every other position is a real playlist.
			PlaylistSource source = new DialogPlaylistSource();
			source.setMutable(true);
			mPlaylistAdapter = new IndexArrayAdapter<Playlist>(this,
					R.layout.dialog_item, R.id.playlist_item, (ListSource) source);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View clickedView,
						int position, long rowId) {
					if (position == 0) {
						showDialog(CREATE_PLAYLIST_DIALOG);
						dismissDialog(ADD_CURRENT_TO_PLAYLIST_DIALOG);
					} else {
						@SuppressWarnings("unchecked")
						IndexArrayAdapter<Playlist> adapter = (IndexArrayAdapter<Playlist>) parent
								.getAdapter();
						Playlist playlist = adapter.getItem(position)
								.getWrappedObject();
						// InsertSong closes this picker in onPostExecute, whether or not the
						// insert succeeded.
						new InsertSong(playlist, getSongPlayer()
								.getCurrentSong()).execute((Void[]) null);
					}
				}
			});
			listview.setAdapter(mPlaylistAdapter);
			break;
		case TO_ARTIST_ALBUMS_DIALOG:
			ListView menulistview = (ListView) dialog
					.findViewById(android.R.id.list);

			// Each row draws its icon and text from the DialogEntry; position 2 is the last of the
			// three entries added below, so it shows the end separator instead of the normal one.
			ArrayAdapter<DialogEntry> adapter = new ArrayAdapter<DialogEntry>(
					this, R.layout.dialog_item, R.id.playlist_item) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					DialogEntry entry = getItem(position);
					View view = super.getView(position, convertView, parent);
					ImageView imageView = (ImageView) view
							.findViewById(R.id.row_item_icon);
					imageView.setBackgroundResource(entry.iconId);
					TextView textView = (TextView) view
							.findViewById(R.id.playlist_item);
					textView.setText(entry.textId);
					View separator = view
							.findViewById(R.id.song_separator_down);
					View last_separator = view
							.findViewById(R.id.last_elem_separator);
					if (position == 2) {
						separator.setVisibility(View.GONE);
						last_separator.setVisibility(View.VISIBLE);
					} else {
						separator.setVisibility(View.VISIBLE);
						last_separator.setVisibility(View.GONE);
					}
					return view;
				}
			};

			adapter.add(new DialogEntry(R.string.menu_add_to_playlist,
					R.drawable.songcontainer_playlist_icon_selector) {
				@Override
				public void onClick() {
					// Adding is allowed in player states 2 and 4, the states onTick treats as
					// playing or paused; the options-menu path accepts state 2 only.
					if (getSongPlayer() != null
							&& (getSongPlayer().getState() == 2 || getSongPlayer()
									.getState() == 4))
						showDialog(ADD_CURRENT_TO_PLAYLIST_DIALOG);
				}
			});
			adapter.add(new DialogEntry(R.string.menu_from_album,
					R.drawable.pop_up_album_icon_selector) {
				@Override
				public void onClick() {
					navigateToAlbum();
				}
			});
			adapter.add(new DialogEntry(R.string.menu_from_artist,
					R.drawable.pop_up_artists_icon_selector) {
				@Override
				public void onClick() {
					navigateToArtist();
				}
			});

			menulistview.setAdapter(adapter);
			menulistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View clickedView,
						int position, long rowId) {
					ControlsMenu.DialogEntry entry = (ControlsMenu.DialogEntry) parent
							.getItemAtPosition(position);
					// The entry's action runs before this dialog is dismissed, so any dialog it
					// opens is requested first.
					entry.onClick();
					dialog.dismiss();
				}
			});
			break;

		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CREATE_PLAYLIST_DIALOG:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.edittextview);
			dialog.setTitle("Create New Playlist");
			break;
		case ADD_CURRENT_TO_PLAYLIST_DIALOG:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.control_dialog);
			dialog.setTitle("Playlists");
			break;
		case TO_ARTIST_ALBUMS_DIALOG:
			dialog = new Dialog(this);

			dialog.setContentView(R.layout.control_dialog);

			dialog.setTitle("Actions");
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onResume() {
		// Registers the artwork-search receiver for the "control_menu" action and the song and
		// artwork listeners; onPause undoes each of these.
		super.onResume();
		mReceiver = new SearchArtworkReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("control_menu");
		registerReceiver(mReceiver, filter);

		if (getSongPlayer() != null) {
			getSongPlayer().addOnSongChangedListener(this);
			// Refreshes the views in case the song changed while paused; updateGuiControls returns
			// at once if it is the same song.
			if (getSongPlayer().getCurrentSong() != null)
				updateGuiControls(getSongPlayer().getCurrentSong());
		}

		if (getService() != null)
			getService().getJavaCore().registerArtworkListener(this);
	}

	@Override
	protected void onStart() {
		// The first-start toast is shown once and the static flag cleared, so later starts skip
		// it.
		if (showWarning) {
			StatusHandler.showToast(StatusHandler.DIALOG_FIRST_START, this);
			showWarning = false;
		}
		super.onStart();
	}

	/**
	 * Resolves the cover at 340 density-independent pixels, e.g. density 1.5 gives 510 by 510
	 * pixels; a cached bitmap is reported at once through onArtworkDecoded, otherwise
	 * ArtworkManager calls onArtworkDecoded back when decoding is done.
	 */
	private void requestCoverArt(final Song song) {
		String coverArt;
		if (song.getArtwork() != null)
			coverArt = song.getArtwork().getName();
		else
			coverArt = null;
		
		if (coverArt != null) {

			final float density = this.getResources().getDisplayMetrics().density;

			ArtworkManager manager = ArtworkManager.getInstance();

			Bitmap bitmap = manager.getCachedBitmap(coverArt, (int) (340 * density),
					(int) (340 * density));

			if (bitmap == null)
				manager.requestArtwork(coverArt, (int) (340 * density),
						(int) (340 * density), this);
			else
				onArtworkDecoded(coverArt, (int) (340 * density), (int) (340 * density));
		} else {
			// A song without artwork is reported with a null path and zero size.
			onArtworkDecoded(null, 0, 0);
		}
	}

	/**
	 * Resets the controls only when the song differs from mCurrentSong, so repeated calls from
	 * onResume, onServiceConnect and song-change messages do not reset the seek bar.
	 */
	private void updateGuiControls(final Song song) {
		if (!song.equals(mCurrentSong)) {
			
			mCurrentSong = song;
			
			mSongSeekBar.setEnabled(true);
			requestCoverArt(song);
			// Duration is in milliseconds and the seek bar counts seconds: 245300 ms gives 245,
			// which is both the bar's maximum and the text "4:05"-style duration shown.
			int songDuration = (int) (song.getDuration() / 1000);
			mStreamingProgress = 0;
			mSongSeekBar.setMax(songDuration);
			mSongSeekBar.setProgress(0);
			mSongDurationView.setText(Formatter
					.formatSongDuration(songDuration));
			mSongPositionView.setText(Formatter.formatSongDuration(0));

			// Now update the UI of controls
			mControlHandler.updateControls(song);
		}
	}

	@Override
	public void onServiceConnect(CytevelService service) {
		super.onServiceConnect(service);
		// The handler is created before the timer starts because onTick and the song-change
		// message both call into it.
		mControlHandler = new ControlHandler(this);

		// here add the seekbar listener because only here we can access both
		// service & seekbar
		mSongSeekBar.setAdditionalViews(findViewById(R.id.seekbar_additional_layout));
		mSongSeekBar.setOnSeekBarChangeListener(new SeekBarListener(
				getService()));
		
		mStreamingSeekbar.setAdditionalViews(findViewById(R.id.streaming_additional_layout));

		getSongPlayer().clearHistory();
		getSongPlayer().addOnSongChangedListener(this);

		// A fresh launch with PLAY false starts the current song; a relaunch already playing
		// leaves playback alone.
		if (!isNowPlaying)
			getSongPlayer().playCurrent();

		Song currentSong = getSongPlayer().getCurrentSong();
		if (currentSong == null)
			mSongSeekBar.setEnabled(false);
		else
			updateGuiControls(currentSong);
		// From here onTick runs on each timer tick, updating position and streaming progress.
		mTimerControl.startTimer();

		// Saved dialogs are reopened only when the same song is still current, so a gallery for an
		// old song is never reshown.
		if (mConfigurationUnit != null && currentSong != null
				&& currentSong.equals(mConfigurationUnit._song)) {
			if (mConfigurationUnit._adapter != null) {
				mAdapter = mConfigurationUnit._adapter;
				showArtworkDialog(mAdapter._song);
			}

			if (mConfigurationUnit._showProgress)
				showProgressDialog();
		}
		
		// A playlist dialog prepared before the service connected has no adapter yet; this rebinds
		// it with the same logic onPrepareDialog uses.
		if (mPlaylistDialog != null) {
			ListView listview = (ListView) mPlaylistDialog
					.findViewById(android.R.id.list);
			PlaylistSource source = new DialogPlaylistSource();
			source.setMutable(true);
			mPlaylistAdapter = new IndexArrayAdapter<Playlist>(this,
					R.layout.dialog_item, R.id.playlist_item, (ListSource) source);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View clickedView,
						int position, long rowId) {
					if (position == 0) {
						showDialog(CREATE_PLAYLIST_DIALOG);
						dismissDialog(ADD_CURRENT_TO_PLAYLIST_DIALOG);
					} else {
						@SuppressWarnings("unchecked")
						IndexArrayAdapter<Playlist> adapter = (IndexArrayAdapter<Playlist>) parent
								.getAdapter();
						Playlist playlist = adapter.getItem(position)
								.getWrappedObject();
						new InsertSong(playlist, getSongPlayer()
								.getCurrentSong()).execute((Void[]) null);
					}
				}
			});
			listview.setAdapter(mPlaylistAdapter);
		}
		
		service.getJavaCore().registerArtworkListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
		if (getSongPlayer() != null)
			getSongPlayer().removeOnSongChangedListener(this);
		if (getService() != null)
			getService().getJavaCore().unregisterArtworkListener(this);
	}

	@Override
	protected void onDestroy() {
		mTimerControl.stopTimer();

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (mArtworkDialog != null) {
			mArtworkDialog.dismiss();
			mArtworkDialog = null;
			mAdapter = null;
		}

		try {
			dismissDialog(CREATE_PLAYLIST_DIALOG);
		} catch (IllegalArgumentException e) {
			// the dialog was never shown
		}

		super.onDestroy();
	}

	/**
	 * Called by TimerControl; getPosition is in milliseconds, so 61500 becomes 61 seconds for both
	 * the label and the seek bar.
	 */
	public void onTick(long secondsPast) {
		// If we're playing or paused update time display
		if (getSongPlayer().getState() == 2
				|| getSongPlayer().getState() == 4) {
			int position = (int) (getSongPlayer().getPosition() / 1000);
			mSongPositionView.setText(Formatter.formatSongDuration(position));
			mSongSeekBar.setProgress(position);
		}

		// Applied on every tick whatever the player state, since streaming can progress while
		// stopped.
		mStreamingSeekbar.setProgress(mStreamingProgress);

		mControlHandler.onTick(secondsPast);
	}

	@Override
	protected int getTitleIconId() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		mIconId = 0;
		if (extras != null) {
			mIconId = extras.getInt("com.predictsystems.player.ICON_ID");
		}
		return mIconId;
	}

	@Override
	protected String getTitle(Bundle b) {
		if (b == null) {
			return mTitle;
		} else {
			mTitle = super.getTitle(b);
			return mTitle;
		}
	}

	@Override
	public void abstractHandleMessage(Message msg) {
		switch (msg.what) {
		case SONG_CHANGED_MESSAGE:
			// The timer is restarted on every song change so ticks resume after a stop.
			mTimerControl.startTimer();
			Song song = (Song) msg.getData().getSerializable("song");
			mControlHandler.onSongLoaded(song);
			if (song != null)
				updateGuiControls(song);
			else
				StatusHandler.showToast(StatusHandler.DIALOG_END_PLAYLIST, this);
			break;

		case SONG_STOPPED:
			mSongSeekBar.setProgress(0);
			break;
		case SET_SIMILAR_SONGS:
			Song[] similar = (Song[]) msg.getData().getSerializable(
					"similar_songs");
			mControlHandler.setSimilarSongs(similar);
			break;
		case SHOW_TOAST_MESSAGE:
			int id = msg.getData().getInt("MessageId");
			StatusHandler.showToast(id, this);
			break;
		case SET_ARTWORK_MESSAGE:
			String path = msg.getData().getString("path");
			// arg1 and arg2 carry the width and height from onArtworkDecoded; the bitmap is looked
			// up again in the ArtworkManager cache by path and size.
			setCoverArt(ArtworkManager.getInstance().getCachedBitmap(path, msg.arg1,
					msg.arg2));
			break;
		case SHARE_MESSAGE:
			int code = msg.getData().getInt("code");
			switch (code) {
			case 4:
				@SuppressWarnings("unchecked")
				HashMap<Object, Object> data = (HashMap) msg.getData()
						.getSerializable("data");
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse((String) data.get("url")));
				startActivity(myIntent);
				break;
			}
			break;
		}
	}

	/**
	 * Accepts search results only while the progress dialog is still showing, the data is
	 * non-empty and a cover is displayed; if the user cancelled the progress dialog, late results
	 * are dropped.
	 */
	public void handleSearchArtworks(Song song, ArrayList<byte[]> data) {

		if (mProgressDialog != null) {

			if (data != null && !data.isEmpty() && mAlbumPicture != null
					&& mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
				// The adapter reads the displayed picture, which is why a non-null mAlbumPicture
				// is required above.
				mAdapter = new PreferredArtworkImageAdapter(song, data);
				showArtworkDialog(song);
			}
		}
	}

	/**
	 * Shows the candidate covers in a gallery; the chosen index is saved through the service and
	 * the activity result is set so the caller refreshes its list.
	 */
	private void showArtworkDialog(final Song song) {
		mArtworkDialog = new Dialog(this, R.style.NoTitleDialog);
		mArtworkDialog.setContentView(R.layout.preferred_artwork_dialog);

		Gallery gallery = (Gallery) mArtworkDialog.findViewById(R.id.gallery);
		gallery.setAdapter(mAdapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView,
					int position, long rowId) {
				PreferredArtworkImageAdapter adapter = (PreferredArtworkImageAdapter) parent
						.getAdapter();
				// The on-screen cover changes only if the song is still current; the choice is
				// saved either way.
				if (song.equals(mCurrentSong))
					setCoverArt((Bitmap) adapter.getItem(position));
				mArtworkDialog.dismiss();
				// The default thumb, which has no index in the downloaded data, is saved as -1.
				// Every other position is mapped back to its index in the downloaded data.
				if (!adapter.indexes.containsKey(adapter.getItem(position))) {
					getService().saveAlternativeArtwork(-1);
				} else {
					getService().saveAlternativeArtwork(
							mAdapter.getBitmapIndex(position));
					
				}
				setResult(REFRESH_SOURCE_RESULT_CODE);
			}
		});
		mArtworkDialog.show();
		mArtworkDialog.setCancelable(true);
		mArtworkDialog.setCanceledOnTouchOutside(true);
		// Clearing mAdapter on dismiss keeps onRetainNonConfigurationInstance from carrying a
		// closed gallery into the next instance.
		mArtworkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mAdapter = null;
			}
		});
	}

	/**
	 * Cancelling by touching outside leaves mProgressDialog set but not showing, which is how
	 * handleSearchArtworks knows to ignore results.
	 */
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		this.mProgressDialog.setMessage("Searching. Please wait...");
		this.mProgressDialog.setIndeterminate(true);
		this.mProgressDialog.setCanceledOnTouchOutside(true);
		mProgressDialog.show();
	}

	/**
	 * Slides the outgoing image out and the incoming image in over DURATION milliseconds; with
	 * width 300 and dir 1, outgoing moves 0 to 300 and incoming moves -300 to 0, and dir -1
	 * mirrors both.
	 */
	private class ImageFlipper {

		private final static int DURATION = 500;

		public void flip(final ImageView outgoing, final ImageView incoming,
				final int dir) {
			int d = (dir > 0) ? 1 : -1;
			final Animation translateOut = new TranslateAnimation(0.0f,
					d * outgoing.getWidth(), 0.0f, 0.0f);

			translateOut.setDuration(DURATION);
			translateOut.initialize(outgoing.getWidth(), outgoing.getHeight(),
					outgoing.getWidth(), outgoing.getHeight());
			translateOut.setRepeatCount(0);

			final Animation translateIn = new TranslateAnimation(-d
					* outgoing.getWidth(), 0.0f, 0.0f, 0.0f);

			translateIn.setDuration(DURATION);
			translateIn.initialize(outgoing.getWidth(), outgoing.getHeight(),
					outgoing.getWidth(), incoming.getHeight());
			translateIn.setRepeatCount(0);

			translateOut.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				// Visibility is swapped when the outgoing slide ends, leaving only the incoming
				// image shown.
				public void onAnimationEnd(Animation animation) {
					incoming.setVisibility(View.VISIBLE);
					outgoing.setVisibility(View.GONE);
				}
			});

			outgoing.startAnimation(translateOut);
			incoming.startAnimation(translateIn);

		}
	}

	/**
	 * Candidate covers are scaled to this square size before comparison, so every histogram
	 * compares bitmaps of equal dimensions.
	 */
	private static final int BITMAP_SCALE_SIZE = 256;

	private static final int BINS = 16;

	/**
	 * A histogram intersection above this value counts two covers as alike.
	 */
	private static final float THRESHOLD = 0.9f;

	/**
	 * Builds the list of alternative covers in its constructor: decode, scale, drop those too
	 * close to the displayed cover or to each other, then append the default thumb; indexes maps
	 * each kept bitmap to its position in the downloaded data.
	 */
	private class PreferredArtworkImageAdapter extends BaseAdapter {

		private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

		private final HashMap<Bitmap, Integer> indexes = new HashMap<Bitmap, Integer>();

		protected Song _song;

		public PreferredArtworkImageAdapter(Song song, ArrayList<byte[]> data) {

			_song = song;

			Bitmap rootBitmap = null;

			// With real artwork showing, a scaled copy of it is the reference, so candidates
			// looking like the current cover are dropped.
			if (!isDefaultArtwork) {
				Drawable drawable = mAlbumPicture.getDrawable();

				if (drawable instanceof BitmapDrawable) {
					rootBitmap = ((BitmapDrawable) drawable).getBitmap();
					rootBitmap = Bitmap.createScaledBitmap(rootBitmap,
							BITMAP_SCALE_SIZE, BITMAP_SCALE_SIZE, true);
				}
			}

			int size = data.size();
			for (int i = 0; i < size; i++) {
				byte bytes[] = data.get(i);
				Bitmap b = BitmapFactory
						.decodeByteArray(bytes, 0, bytes.length);
				// Bytes that fail to decode are skipped, so gallery positions can differ from data
				// indexes; with three entries where entry 1 fails, entry 2 sits at position 1 but
				// maps to index 2.
				if (b != null) {
					Bitmap scaled = Bitmap.createScaledBitmap(b, BITMAP_SCALE_SIZE,
							BITMAP_SCALE_SIZE, true);
					// the scaled bitmap may be the decoded one itself
					if (scaled != b)
						b.recycle();
					b = scaled;

					if (rootBitmap != null) {
						if (ImageProcessing.multiDimHistogramIntersection(
								rootBitmap, b, BINS) < THRESHOLD) {
							bitmaps.add(b);
							indexes.put(b, i);
						}
					} else {
						// Without a reference, the first decoded candidate is kept and becomes the
						// reference for the rest.
						rootBitmap = b;
						bitmaps.add(b);
						indexes.put(b, i);
					}
				}
			}

			// drop artworks that look alike
			for (int i = 0; i < bitmaps.size(); i++) {
				ArrayList<Bitmap> remove = new ArrayList<Bitmap>();
				// Compares each kept bitmap with every later one and removes the later ones above
				// the threshold; removed bitmaps keep their entry in indexes but are no longer
				// shown.
				for (int j = i + 1; j < bitmaps.size(); j++) {
					float mh = ImageProcessing.multiDimHistogramIntersection(
							bitmaps.get(i), bitmaps.get(j), BINS);
					if (mh > THRESHOLD) {
						remove.add(bitmaps.get(j));
					}
				}
				bitmaps.removeAll(remove);
			}

			// put the default thumb to the end
			if (!isDefaultArtwork) {
				// The thumb is added without an entry in indexes, which is how the gallery click
				// tells it apart and saves -1 for it.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.android_cytevel_thumb);
				bitmaps.add(bitmap);
			}
		}

		@Override
		public int getCount() {
			return bitmaps.size();
		}

		public Object getItem(int position) {
			return bitmaps.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new view on every call and ignores convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = mInflater.inflate(R.layout.preferred_artwork, null);

			ImageView iv = (ImageView) view.findViewById(R.id.artwork);

			iv.setImageBitmap(bitmaps.get(position));

			return view;
		}

		/**
		 * Returns the original data index; unboxing fails for the thumb, which has no entry, so
		 * callers check containsKey first as the gallery click does.
		 */
		public int getBitmapIndex(int position) {
			return indexes.get(getItem(position));
		}
	}

	@Override
	public AsyncTask<Object, Object, Object> getInitAsyncTask() {
		return null;
	}

	@Override
	protected boolean isBreadCrumbItemClickable() {
		return mIsBreadCrumbItemClickable;
	}

	public void onSongPaused(Song song) {
	}

	public void onSongResumed(Song song) {
	}

	/**
	 * Calls abstractHandleMessage directly instead of sending the message, so the seek bar reset
	 * runs on the calling thread.
	 */
	public void onSongStopped(Song song) {
		final Message message = new Message();
		message.what = ControlsMenu.SONG_STOPPED;
		abstractHandleMessage(message);
	}

	@Override
	public void onFinish() {
		mTimerControl.startTimer();
	}

	/**
	 * The state handed from onRetainNonConfigurationInstance to the next instance's
	 * onServiceConnect.
	 */
	private class ConfigurationUnit {

		public boolean _showProgress = false;

		public PreferredArtworkImageAdapter _adapter;

		public Song _song;
	}

	/**
	 * Adds one song to an existing playlist in the background; a SQLException is only logged, and
	 * the picker is dismissed in both cases.
	 */
	private class InsertSong extends AsyncTask<Void, Void, Void> {

		private final Song _song;

		private final Playlist _pls;

		public InsertSong(Playlist playlist, Song song) {
			this._pls = playlist;
			this._song = song;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getDataBaseAdapter().getPlaylistAdapter().insertSong(_pls,
						_song);
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			dismissDialog(ADD_CURRENT_TO_PLAYLIST_DIALOG);
		}

	}

	/**
	 * Inserts a new playlist in the background; a SQLException or constraint violation, such as a
	 * duplicate name, yields false, shows "name busy" and keeps the dialog open for another name.
	 */
	private class InsertPlaylistTask extends AsyncTask<Void, Void, Boolean> {

		private final Playlist _playlist;

		public InsertPlaylistTask(Playlist playlist) {
			this._playlist = playlist;
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			try {
				getDataBaseAdapter().getPlaylistAdapter().insert(_playlist);
			} catch (SQLException e) {
				return false;
			} catch (SQLiteConstraintException e) {
				return false;
			}

			return true;
		}

		@Override
		public void onPostExecute(Boolean result) {
			StatusHandler.showToast(result ? "success" : "name busy",
					ControlsMenu.this);
			if (result)
				dismissDialog(CREATE_PLAYLIST_DIALOG);
		}
	}

	/**
	 * Playlist source for the picker dialog that puts a "Create New Playlist" row at position 0
	 * above the stored playlists.
	 */
	private class DialogPlaylistSource extends PlaylistSource {

		private static final long serialVersionUID = 8521899792330127268L;

		@Override
		public ArrayList<PlaylistItem> getAllItems(DataBaseAdapter db,
				int begin, int end, String filterWhereClause)
				throws SQLException {
			ArrayList<PlaylistItem> items = super.getAllItems(db, begin, end,
					filterWhereClause);

			// The row wraps an empty Playlist only so it can be rendered like the others; the
			// picker handles position 0 itself and never reads this playlist.
			PlaylistItem newPlaylistItem = new PlaylistItem(new Playlist()) {

				private static final long serialVersionUID = -5628175423988598854L;

				@Override
				public void renderView(int position, ListAdapter listAdapter,
						AbstractCytevelActivity context,
						ArtworkManager.ArtworkDecodedListener listener, View view) {
					super.renderView(position, listAdapter, context, listener,
							view);
					// the "create" entry shows no icon
					view.findViewById(R.id.row_item_icon).setVisibility(
							View.GONE);
					TextView songName = (TextView) view
							.findViewById(R.id.playlist_item);
					songName.setText("Create New Playlist");
				}
			};
			items.add(0, newPlaylistItem);
			return items;
		}

		@Override
		protected ArrayList<ListSource.IndexPair> getIndexStructure(DataBaseAdapter db,
				String filterWhereClause) throws SQLException {
			ArrayList<ListSource.IndexPair> indexStructure = super.getIndexStructure(db,
					filterWhereClause);
			ListSource.IndexPair pair = new ListSource.IndexPair();
			pair.letter = "";
			// A matching empty-letter pair is put at index 0 so the index structure stays aligned
			// with the item list shifted by the inserted row.
			indexStructure.add(0, pair);

			return indexStructure;

		}
	}

	/**
	 * One row of the actions dialog: string and icon resource ids, and an onClick the anonymous
	 * subclasses override.
	 */
	private class DialogEntry {
		public int textId;

		public int iconId;

		public DialogEntry(int textId, int iconId) {
			this.textId = textId;
			this.iconId = iconId;
		}

		public void onClick() {
		}
	}

	/**
	 * Player callback for a newly loaded song; the view update is sent as SONG_CHANGED_MESSAGE,
	 * and with a non-null song under the "smart shuffle" generator type similar songs are also
	 * requested.
	 */
	public void onSongLoaded(final Song song) {
		final Bundle bundle = new Bundle();
		bundle.putSerializable("song", song);
		final Message message = obtainMessage();
		message.what = SONG_CHANGED_MESSAGE;
		message.setData(bundle);
		abstractSendMessage(message);

		if (song != null) {
			CytevelGenerator gen = (CytevelGenerator) SongGeneratorFactory
					.newInstinctiveGenerator();
			if (gen != null
					&& getSongPlayer().getSongGeneratorType() == "smart shuffle") {
				gen.getSimilarSongs(new CytevelGenerator.OnSimilarSongsListener() {

					// Results arrive through the listener and are sent as SET_SIMILAR_SONGS; a
					// null result sends nothing.
					public void onReady(Song[] similar) {
						if (similar != null) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("similar_songs", similar);
							Message msg = obtainMessage();
							msg.what = SET_SIMILAR_SONGS;
							msg.setData(bundle);
							abstractSendMessage(msg);
						}
					}
				});
			}
		}
	}

	/**
	 * A newly played song starts with no buffered data shown.
	 */
	public void onSongPlayed(int status, Song song) {
		mStreamingProgress = 0;
	}

	/**
	 * When the current song is in the downloaded batch, its artwork is set to the new path and the
	 * cover is reloaded.
	 */
	public void onArtworksDownloaded(ArrayList<Song> songs, String default_artwork_path) {
		final Song song = getSongPlayer().getCurrentSong();
		if (song != null && songs.contains(song)) {
			song.setArtwork(new Artwork(default_artwork_path));
			requestCoverArt(song);
		}
	}

	public int getControlsThumbType() {
		return ControlsNavigation.NOW_PLAYING_VIEW;
	}

	/**
	 * Releases the shown bitmap through ArtworkManager, loads the new one or the built-in thumb
	 * into the hidden image, flips to it and makes it current; on the first call mAlbumPicture is
	 * null, so mAlbumPicture1 receives the image without animation.
	 */
	private void setCoverArt(Bitmap bitmap) {

		if (mAlbumPicture != null) {
			Drawable drawable = mAlbumPicture.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				ArtworkManager loader = ArtworkManager.getInstance();
				loader.releaseBitmap(((BitmapDrawable) drawable).getBitmap());
			}
		}

		boolean flip = mAlbumPicture != null;

		final ImageView incoming = mAlbumPicture1.equals(mAlbumPicture) ? mAlbumPicture2
				: mAlbumPicture1;
		if (bitmap != null) {
			incoming.setImageBitmap(bitmap);
			isDefaultArtwork = false;
		} else {
			incoming.setImageResource(R.drawable.android_cytevel_thumb);
			isDefaultArtwork = true;
		}

		// A skip back slides the images right; any other action slides them left.
		int dir = getSongPlayer().getLastAction() == CytevelService.InstinctiveSongPlayer.ACTION_SKIP_PREV ? 1
				: -1;

		if (flip) {
			mFlipper.flip(mAlbumPicture, incoming, dir);
		}

		mAlbumPicture = incoming;
	}

	/**
	 * Decoded artwork is passed on as a message carrying path, width and height, and
	 * SET_ARTWORK_MESSAGE fetches the bitmap from the cache.
	 */
	public void onArtworkDecoded(String path, int width, int height) {
		Message message = obtainMessage();
		message.arg1 = width;
		message.arg2 = height;
		message.what = SET_ARTWORK_MESSAGE;
		Bundle data = new Bundle();
		data.putString("path", path);
		message.setData(data);
		abstractSendMessage(message);
	}

	/**
	 * Returning true consumes the long click so no regular click follows.
	 */
	public boolean onLongClick(View v) {
		showDialog(TO_ARTIST_ALBUMS_DIALOG);
		return true;
	}

	/**
	 * Only the current song updates progress; offset 1000000 and length 500000 in a 3000000-byte
	 * file give 100 * 1500000 / 3000000 = 50 percent.
	 */
	public void onSongStreamingUpdate(Song song, long offset, long length) {
		
		Song current = getSongPlayer().getCurrentSong();
		if(song.equals(current)) {
			mStreamingProgress = (int) (100 * ((double) (offset + length) / song.getFileSize().intValue()));
		}
	}

	public void onStreamingStatus(boolean status, Song song) {
	}
}
