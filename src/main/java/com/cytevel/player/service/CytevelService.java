/*
 * Runs the app's long-lived Android service, which owns a MediaPlayer-backed song player and keeps
 * a home-screen widget and ongoing notifications in step with playback. onCreate wires the core
 * engine, the database adapter, and the phone-call, headset, storage-eject, media-store and
 * location listeners. It then starts either a song import or a search-engine load, which leads on
 * to host communication. Player, sync and download callbacks post messages to UpdateHandler, so
 * toasts, widget refreshes and wake-lock acquire/release run on that handler's looper.
 * Peer-download progress and the player's own position meet in bufferIfNeeded, which pauses or
 * resumes audio so playback stays behind the downloaded part. An unbound service stops itself
 * after an idle delay unless audio is playing.
 */
package com.cytevel.player.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.cytevel.guiutil.SecondCountTimer;
import com.cytevel.guiutil.TimerListener;
import com.cytevel.handler.StatusHandler;
import com.cytevel.importer.SongImporter;
import com.cytevel.media.MediaObserver;
import com.cytevel.media.PhoneCallListener;
import com.cytevel.model.generators.ListSourceGenerator;
import com.cytevel.model.sources.MusicPlayerSource;
import com.cytevel.player.R;
import com.cytevel.player.activity.BreadCrumbTrail;
import com.cytevel.player.app.ApplicationInfo;
import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.receiver.HeadsetReceiver;
import com.cytevel.player.receiver.ScannerReceiver;
import com.cytevel.player.receiver.WidgetReceiver;
import com.cytevel.util.ArtworkManager;
import com.cytevel.util.CrashReporter;
import com.cytevel.util.MusicUtils;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.media.SongActionListener;
import cytevel.javacore.media.SongPlayer;
import cytevel.javacore.models.Listen;
import cytevel.javacore.models.Song;
import cytevel.javacore.requests.server.PostToSocialNetworkRequest;
import cytevel.javacore.search.SearchManager;
import cytevel.javacore.shuffle.NextSongGenerator;
import cytevel.javacore.tasks.GetPreferredArtworksTask;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * The service is its own listener for song actions, location updates, sync progress and song
 * download/streaming events, so those callbacks all land in the methods below.
 */
public class CytevelService extends Service implements SongActionListener,LocationListener,JavaCore.SynchronizedListener,JavaCore.SongDownloadListener{

	
	private static final String TAG = "CytevelService";

	// Delay before an unbound idle service stops
	private static final int IDLE_DELAY = 60000;

	/**
	 * These argument arrays are reused for every reflective call. The first holds two slots
	 * (notification id and Notification); the second holds the one boolean passed to
	 * stopForeground.
	 */
	private final Object[] mStartForegroundArgs = new Object[2];
	private final Object[] mStopForegroundArgs = new Object[1];

	private BroadcastReceiver mDisconnectReceiver;

	private MediaObserver mObserver;

	/**
	 * Set by the eject/bad-removal receiver just before exitApp, which clears it again.
	 */
	private boolean mCardRemoved;

	private PhoneCallListener mPhoneStateListener;

	private HeadsetReceiver mHeadSetReceiver;

	private PowerManager.WakeLock mWakeLock;

	/**
	 * Both values are handled by the same UpdateHandler switch as SHOW_TOAST (3) and UPDATE_WIDGET
	 * (2), so all four codes must stay distinct.
	 */
	private static final int OBTAIN_WAKELOCK = 5;
	private static final int RELEASE_WAKELOCK = 4;

	// Update handler messages
	public static final int SHOW_TOAST = 3;
	public static final int UPDATE_WIDGET = 2;

	/**
	 * Kept apart from SONG_NOTIFICATION_ID (191), so the sync and now-playing notifications can be
	 * posted and cancelled independently.
	 */
	private static final int SYNC_NOTIFICATION_ID = 292;

	// Intent boradcasted when database is imported/synched
	public static final String ACTION_DATABASE_SYNCH_FINISHED = "com.predictsystems.player.service.database_synched";

	// Play/pause toggle
	public static final String ACTION_PLAYER_PLAY_PAUSE = "com.predictsystems.player.service.play";

	// Next track
	public static final String ACTION_PLAYER_NEXT = "com.predictsystems.player.service.next";
	// Previous track
	public static final String ACTION_PLAYER_PREVIOUS = "com.predictsystems.player.service.previous";

	/**
	 * Holds the last network-provider fix. It stays null until a fix is known, and callers of
	 * getLocation must handle that.
	 */
	private Location _location = null;
	
	private InstinctiveSongPlayer mSongPlayer;	
	private JavaCore mJavaCore;
	private DataBaseAdapter mDataBaseAdapter;
	private UpdateHandler mUpdateHandler;

	private GetPreferredArtworksTask mPreferredArtworkTask;

	/**
	 * Songs queued for download. All access goes through synchronized methods, and membership uses
	 * Song's equals and hashCode.
	 */
	private final HashSet<Song> mSongsForDownload = new HashSet<Song>();
	private NotificationManager mNotificationManager;

	/**
	 * Signatures of startForeground/stopForeground, looked up by reflection
	 * to stay compatible with platforms that lack them
	 */
	@SuppressWarnings("unchecked")
	private static final Class[] mStartForegroundSignature = new Class[] {
			Integer.TYPE, Notification.class };
	@SuppressWarnings("unchecked")
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };

	/**
	 * Obtained from the same NOTIFICATION_SERVICE as mNotificationManager; only the foreground
	 * fallback path uses it.
	 */
	private NotificationManager mNM;
	/**
	 * A null value selects the setForeground fallback in the two compat methods.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	private static final int SONG_NOTIFICATION_ID = 191;

	/**
	 * Invokes the reflected startForeground when it was found, reusing mStartForegroundArgs.
	 * Invocation failures are only logged, so the service continues without foreground status.
	 */
	void startForegroundCompat(int id, Notification notification) {

		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;

			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				// Should not happen.
				Log.w(TAG, "Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				// Should not happen.
				Log.w(TAG, "Unable to invoke startForeground", e);
			}
		} else {
			// Fall back on the old API
			setForeground(true);

			// In the fallback path a null notification puts the service in the foreground without
			// posting anything.
			if (notification != null) {
				mNM.notify(id, notification);
			}
		}
	}

	void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			// TRUE asks stopForeground to also remove the foreground notification; the fallback
			// path does the same with an explicit cancel.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				// Should not happen.
				Log.w(TAG, "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				// Should not happen.
				Log.w(TAG, "Unable to invoke stopForeground", e);
			}
		} else {
			mNM.cancel(id);
			setForeground(false);
		}
	}

	/**
	 * This method update widget Labels
	 */
	private void updateWidget() {
		// A complete RemoteViews is built on every call, because updateAppWidget replaces the
		// widget's whole view with it.
		RemoteViews views = new RemoteViews(this.getPackageName(),
				R.layout.widget_layout);

		boolean isPlaying = false;
		if (this.getSongPlayer() != null) {
			// State 2 is the value onStart pauses on and 4 the value it resumes from; this code
			// treats only 2 as playing.
			isPlaying = this.getSongPlayer().getState() == 2;
		}

		ComponentName service = new ComponentName(this,
				CytevelService.class);
		Intent playToggle = new Intent(ACTION_PLAYER_PLAY_PAUSE);
		playToggle.setComponent(service);
		// All three service PendingIntents use request code 0. Their different actions keep them
		// from collapsing into one, because PendingIntent matching compares the action.
		PendingIntent toggle = PendingIntent.getService(this, 0, playToggle, 0);

		if (isPlaying) {
			views.setImageViewResource(R.id.widget_togle_play,
					R.drawable.controls_pause_button_selector);
		} else {
			views.setImageViewResource(R.id.widget_togle_play,
					R.drawable.controls_play_button_selector);
		}

		views.setOnClickPendingIntent(R.id.widget_togle_play, toggle);

		Intent skipFwd = new Intent(ACTION_PLAYER_NEXT);
		skipFwd.setComponent(service);
		PendingIntent pSkipFwd = PendingIntent.getService(this, 0, skipFwd, 0);
		views.setOnClickPendingIntent(R.id.widget_skipf, pSkipFwd);

		Intent back = new Intent(ACTION_PLAYER_PREVIOUS);
		back.setComponent(service);
		PendingIntent pback = PendingIntent.getService(this, 0, back, 0);
		views.setOnClickPendingIntent(R.id.widget_skipb, pback);
		Intent showHome = new Intent("com.predictsystems.player.HOME_VIEW");
		PendingIntent pHome = PendingIntent.getActivity(this, 0, showHome, 0);
		views.setOnClickPendingIntent(R.id.widget_logo, pHome);

		ComponentName thisWidget = new ComponentName(this,
				WidgetReceiver.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);

		// Updating by provider ComponentName applies the same views to every placed instance of
		// the widget.
		manager.updateAppWidget(thisWidget, views);

	}

	/**
	 * Class for clients to access
	 */
	public class LocalBinder extends Binder {
		/**
		 * Hands the outer instance straight to the binding client, which only works for clients in
		 * the same process.
		 */
		public CytevelService getService() {
			return CytevelService.this;
		}
	}

	/**
	 * Sets up the player, the receivers, the listeners and the foreground
	 * notification
	 */
	@Override
	public void onCreate() {
	
		// The application object must be a CytevelApplication; the cast throws otherwise.
		mJavaCore = ((CytevelApplication) this.getApplication())
				.getJavaCore();

		mDataBaseAdapter = mJavaCore.getDataBaseAdapter();

		// This must come after mJavaCore is set, because the player's constructor passes
		// service.getJavaCore() to its base class.
		mSongPlayer = new InstinctiveSongPlayer(this);
		mSongPlayer.addOnSongChangedListener(this);

		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Listen for call state changes
		mPhoneStateListener = new PhoneCallListener(mSongPlayer);

		// Call-state events reach the player through PhoneCallListener; onDestroy switches this
		// off with LISTEN_NONE.
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media eject broadcasts carry a file: data URI, and an IntentFilter without a data scheme
		// would not match them.
		f.addDataScheme("file");
		mDisconnectReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mCardRemoved = true;
				exitApp();
			}
		};
		this.registerReceiver(mDisconnectReceiver, f);
		mObserver = new MediaObserver(this);
		ContentResolver cr = this.getContentResolver();

		// notifyForDescendants is true, so a change to any individual external audio row also
		// reaches the observer.
		cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mObserver);

		mHeadSetReceiver = new HeadsetReceiver();
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		this.registerReceiver(mHeadSetReceiver, iFilter);

		// Acquire a reference to the system Location Manager
		LocationManager mlocManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		// A minimum time of 0 and a minimum distance of 0 request every update the network
		// provider produces.
		mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				0, 0, this);

		// Seeds the location until the first onLocationChanged arrives; this returns null when no
		// fix is cached.
		this._location = mlocManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		mJavaCore.start();
		mJavaCore.setSyncListener(this);
		mJavaCore.setSongDownloadListener(this);
		ArtworkManager.initialize(this);

		// If no previous import or not imported in curreny instance MediaCard
		// import.
		if (ScannerReceiver.isMediaChanged(this)) {
			SongImporter importer = new SongImporter(
					(CytevelApplication) this.getApplication());
			importer.start();
		} else {
			if (!ScannerReceiver.IS_SCANNER_STARTED
					&& ScannerReceiver.isMediaChanged(this)) {

				SongImporter importer = new SongImporter(
						(CytevelApplication) this.getApplication());
				importer.start();
			} else {
				// On this path, host communication starts only from the load callback, after the
				// search engine is ready.
				mJavaCore.loadSearchEngine(new SearchManager.LoadListener() {

					@Override
					public void onLoad() {
						getJavaCore().startHostCommunication();
					}
				});
			}
		}

		mUpdateHandler = new UpdateHandler(this);
		mNotificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		// A pending crash report is sent on its own thread, so onCreate does not wait for it.
		if (CrashReporter.isPendingReport()) {
			CrashReporter reporter = new CrashReporter(null);
			Thread t = new Thread(reporter);
			t.start();
		}

		mNM = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		try {
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}

		// Id 1 with an empty Notification; stopForegroundCompat(1) in onDestroy uses the same id.
		startForegroundCompat(1, new Notification());
		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this
				.getClass().getName());
		// The lock is not reference-counted, so one release undoes any number of acquires. This
		// matters because OBTAIN_WAKELOCK is sent on every play and resume.
		mWakeLock.setReferenceCounted(false);
	}

	/**
	 * Handles the player and synchronisation action intents
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// Any start request cancels a pending idle-stop (message 1) scheduled by onUnbind.
		mStopServiceHandler.removeMessages(1);

		// Check if extenal storage is mounted
		if (!CytevelApplication.isStorageMounted()) {
			// With storage unmounted, no action is processed and the service shuts down.
			StatusHandler.showToast(StatusHandler.DIALOG_MEDIA_MOUNTED, this);
			// Stop application
			exitApp();
			return;
		}

		// The intent is null when the system restarts the service
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAYER_PLAY_PAUSE.equals(action)) {
			// State 2 pauses and state 4 resumes; any other state starts a random shuffle over the
			// whole library.
			if (mSongPlayer.getState() == 2) {
				mSongPlayer.pause();
			} else if (mSongPlayer.getState() == 4) {
				mSongPlayer.resume();
			} else {
				// Start a random shuffle
				try {
					// The "RANDOM()" ordering shuffles the ids, and the first one becomes the
					// starting song. For example, ids [17, 4, 9] start with song 17 and a
					// generator sized 3.
					ArrayList<Integer> songIds = this.getDataBaseAdapter()
							.getSongAdapter().fetchIds(null, "RANDOM()");
					// With an empty library nothing plays, and only the widget is refreshed.
					if (songIds.size() > 0) {
						Song firstSong = getDataBaseAdapter()
								.getSongAdapter()
								.selectSingleSong(String.format("%s = %d",
										"song_id",
										songIds.get(0)));
						MusicPlayerSource source = new MusicPlayerSource(songIds);
						source.fetchInitData(null);
						NextSongGenerator gen = new ListSourceGenerator(
								firstSong, "random shuffle",
								getDataBaseAdapter(), source, songIds.size());
						mSongPlayer.setNextSongGenerator(gen);
						mSongPlayer.playCurrent();
					}
				} catch (SQLException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		} else if (ACTION_PLAYER_NEXT.equals(action)) {
			// Next and previous are ignored when no song is current.
			if (mSongPlayer != null && mSongPlayer.getCurrentSong() != null) {
				mSongPlayer.playNextSong(true);
			}
		} else if (ACTION_PLAYER_PREVIOUS.equals(action)) {
			if (mSongPlayer != null && mSongPlayer.getCurrentSong() != null) {
				mSongPlayer.playPrevSong();
			}
		} else if (ACTION_DATABASE_SYNCH_FINISHED.equals(action)) {
			this.onDatabaseSynchronizationFinished();
		}
		// The widget is refreshed after every start request, including ones with a null or
		// unrecognised action.
		updateWidget();
		super.onStart(intent, startId);
	}

	/**
	 * Releases the player, the receivers, the notifications and the wake lock
	 */
	@Override
	public void onDestroy() {
		// Teardown undoes onCreate's registrations. The wake lock is released before foreground
		// status is dropped.
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		mJavaCore.stop();
		mSongPlayer.removeOnSongChangedListener(this);
		if (mSongPlayer != null) {
			// finish() cancels the progress timer, stops and releases the MediaPlayer, and
			// detaches the player from this service.
			mSongPlayer.finish();
		}
		ContentResolver cr = this.getContentResolver();
		cr.unregisterContentObserver(mObserver);
		this.unregisterReceiver(mDisconnectReceiver);
		this.unregisterReceiver(mHeadSetReceiver);
		ArtworkManager.stopArtworkCache();
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		removeNotificationForSong();
		removeSyncNotification();
		mWakeLock.release();
		stopForegroundCompat(1);
		super.onDestroy();
	}

	/**
	 * Closes all activities and stops the service
	 */
	public void exitApp() {

		// The card-removed flag is reset on every exit. The service is destroyed only once no
		// client is still bound.
		if (mCardRemoved) {
			mCardRemoved = false;
		}

		MusicUtils.destroyAllActivities();
		BreadCrumbTrail.clear();
		this.stopSelf();
	}

	/**
	 * Uses only message code 1. It is created with the service, so it runs on the thread that
	 * constructs the service.
	 */
	private final StopServiceHandler mStopServiceHandler = new StopServiceHandler();
	private TelephonyManager mTelephonyManager;

	/** {@inheritDoc} */
	@Override
	public IBinder onBind(Intent intent) {
		mStopServiceHandler.removeMessages(1);
		// Binding cancels any pending idle-stop.
		return mBinder;
	}

	/** {@inheritDoc} */
	@Override
	public void onRebind(Intent intent) {
		mStopServiceHandler.removeMessages(1);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onUnbind(Intent intent) {
		mStopServiceHandler.removeMessages(1);
		// Stop the service after a delay unless something is playing
		Message msg = mStopServiceHandler.obtainMessage(1);
		// The service is checked again after IDLE_DELAY (60000 ms). Returning true makes later
		// binds arrive through onRebind.
		mStopServiceHandler.sendMessageDelayed(msg, IDLE_DELAY);
		return true;
	}

	/**
	 * Handler that is executed when service wants to stop
	 */
	private class StopServiceHandler extends Handler {

		/** {@inheritDoc} */
		@Override
		public void handleMessage(Message msg) {
			// Only actual MediaPlayer playback keeps the service alive; a paused player counts as
			// idle and the app exits.
			if (!mSongPlayer.isPlaying()) {
				exitApp();
			}
		}
	}

	/**
	 * Sets notification for active song
	 * 
	 * @param song
	 */
	public void setNotification(Song song) {

		// Nothing is posted without a memory card. A null song posts an empty track line.
		if (ApplicationInfo.isMemoryCardPresent()) {
			String currentTrack = "";
			if (song == null) {
				currentTrack = "";
			} else {
				currentTrack = song.getName();
			}

			int icon = R.drawable.notification_icon;
			Notification notif = new Notification();
			notif.icon = icon;

			Intent intent = new Intent("com.predictsystems.player.VIEW_CONTROLS_MENU");
			CharSequence contentTitle = "Now playing";
			CharSequence contentText = currentTrack;
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle cMenuFlags = new Bundle();
			// These extras tell the controls screen to open in the now-playing breadcrumb with the
			// PLAY flag set.
			cMenuFlags.putString("com.predictsystems.bredcrumptrail.BREDCRUMPTRAIL",
					BreadCrumbTrail.Type.NOW_PLAYING.toString());
			cMenuFlags.putBoolean("com.predictsystems.controlmenu.PLAY", true);
			intent.putExtras(cMenuFlags);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent, 0);
			notif.setLatestEventInfo(this, contentTitle, contentText,
					contentIntent);
			// An ongoing notification cannot be cleared by the user; removeNotificationForSong
			// cancels it when playback pauses or stops.
			notif.flags = Notification.FLAG_ONGOING_EVENT;
			mNotificationManager.notify(SONG_NOTIFICATION_ID, notif);
		}
	}

	/**
	 * resets notification object
	 */
	public void removeNotificationForSong() {
		this.mNotificationManager.cancel(SONG_NOTIFICATION_ID);
	}

	/**
	 * Sets Notification when synch(import) is in progress
	 */
	public void setNotificationForSync() {
		Notification notification = new Notification();
		notification.icon = R.drawable.status_icon;

		Intent intent = new Intent("com.predictsystems.player.HOME_VIEW");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		CharSequence contentTitle = "Cytevel Everyware";
		CharSequence contentText = "Automatically syncing your music...";
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// Replaces any earlier sync notification with the same id, so repeated sync starts show
		// only one.
		mNotificationManager.notify(SYNC_NOTIFICATION_ID, notification);
	}

	/**
	 * Removes Notification when synch(import) is complete
	 */
	public void removeSyncNotification() {
		this.mNotificationManager.cancel(SYNC_NOTIFICATION_ID);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Returns reference to the song player
	 * 
	 * @return
	 */
	public InstinctiveSongPlayer getSongPlayer() {
		return mSongPlayer;
	}

	/**
	 * Returns reference to javacore.
	 * 
	 * @return
	 */
	public JavaCore getJavaCore() {
		return mJavaCore;
	}

	/**
	 * Returns refernce to DatabaseAdapter
	 * 
	 * @return
	 */
	public DataBaseAdapter getDataBaseAdapter() {
		return mDataBaseAdapter;
	}

	public void onDatabaseSynchronizationFinished() {
		// Clearing the changed flag stops the next onCreate from re-importing the same media.
		ScannerReceiver.setMediaChanged(this, false);
		mJavaCore.rebuildSearch();
		mJavaCore.startHostCommunication();
	}

	/**
	 * Returns reference to SearchManger
	 * 
	 * @return
	 */
	public SearchManager getSearchEngine() {
		return mJavaCore.getSearchEngine();
	}

	/**
	 * notified when song is played
	 */
	@Override
	public void onSongPlayed(int result, Song song) {
		String error = null;
		// Result codes 3, 4 and 5 become toast texts; any other result only refreshes the widget.
		switch (result) {
		case 3:
			error = "no connection stopping";
			break;
		case 4:
			error = "no peers stopping";
			break;
		case 5:
			error = "can not play file stopping";
			break;
		}
		if (error != null) {
			// The toast goes through mUpdateHandler, so it is shown on the handler's looper
			// whatever thread reports the result.
			Message msg = mUpdateHandler.obtainMessage(CytevelService.SHOW_TOAST);
			Bundle bundle = new Bundle();
			bundle.putString("toast", error);
			msg.setData(bundle);
			mUpdateHandler.sendMessage(msg);
		}
		if (mUpdateHandler != null) {
			mUpdateHandler.sendEmptyMessage(UPDATE_WIDGET);
		}
	}

	@Override
	public void onSongPaused(Song song) {
		if (mUpdateHandler != null) {
			mUpdateHandler.sendEmptyMessage(UPDATE_WIDGET);
		}
	}

	@Override
	public void onSongResumed(Song song) {
		if (mUpdateHandler != null) {
			mUpdateHandler.sendEmptyMessage(UPDATE_WIDGET);
		}
	}

	@Override
	public void onSongStopped(Song song) {
		if (mUpdateHandler != null) {
			mUpdateHandler.sendEmptyMessage(UPDATE_WIDGET);
		}
	}

	/**
	 * Custom MediaPlayer wraper logic is placed here , listeners are implemeted
	 * to handel all changes inside player
	 */
	public final class InstinctiveSongPlayer extends SongPlayer implements
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnPreparedListener {

		private static final String TAG = "SongPlayer";

		/**
		 * One MediaPlayer is reused for every song and is reset before each new data source.
		 */
		private final MediaPlayer m_player;
		/**
		 * Set to null by finish(); the native_ methods check it so that later calls leave the
		 * released player alone.
		 */
		private CytevelService mService;

		public static final int ACTION_SKIP_NEXT = 1;
		public static final int ACTION_SKIP_PREV = 2;
		public static final int ACTION_FINISHED = 3;
		/**
		 * Records whether the last change of song came from skip next, skip previous or a natural
		 * end; read through getLastAction.
		 */
		private int mLastAction;
		/**
		 * Constructor
		 * 
		 * @param service
		 */
		public InstinctiveSongPlayer(
				final CytevelService service) {
			super(service.getJavaCore());

			mService = service;
			m_player = new MediaPlayer();
			m_player.setOnCompletionListener(this);
			m_player.setOnErrorListener(this);
			m_player.setOnPreparedListener(this);

			// Every second, the listener reports position divided by song duration. For example,
			// 30000 ms into a 120000 ms song reports 0.25 to onPlayerBufferingUpdate.
			TimerListener listener = new TimerListener() {

				@Override
				public void onTick(long second) {

					if (InstinctiveSongPlayer.this.getCurrentSong() != null) {
						double progressPercent = (double) getPosition()
								/ (double) getCurrentSong().getDuration()
										.longValue();
						mService.onPlayerBufferingUpdate(
								InstinctiveSongPlayer.this.getCurrentSong(),
								progressPercent);
					}
				}

				@Override
				public void onFinish() {
					// Each finished countdown is replaced by a fresh one-second timer stored in
					// mTimer, so finish() always cancels the latest one.
					mTimer = new SecondCountTimer(1 * 1000, this);
					mTimer.start();
				}
			};
			mTimer = new SecondCountTimer(1 * 1000, listener);
			mTimer.start();
		}

		/**
		 * Set Player position
		 * 
		 * @param pos
		 */
		public synchronized void setPosition(int pos) {
			// pos is in seconds and is applied only in state 4 or 2. For example, with a 180000 ms
			// song, pos 179 becomes 179000 ms, leaves 1000 ms (under 2000), and seeks to 177000
			// ms.
			if (this.getState() == 4
					|| this.getState() == 2) {
				pos = pos * 1000;
				if ((m_player.getDuration() - pos) < 2000) {
					// prevent from song end continue playing
					pos = pos - 2000;
				}
				m_player.seekTo(pos);
			}
		}

		/**
		 * Runs when player is not needed any more
		 */
		public synchronized void finish() {
			// The timer is cancelled first, so no tick runs against the player while it is being
			// released.
			mTimer.cancel();
			mService.removeNotificationForSong();
			if (m_player.isPlaying()) {
				m_player.stop();
			}

			super.release();
			m_player.release();
			mService = null;

		}

		/**
		 * Returns the current playback position, 0 when idle
		 */
		@Override
		public synchronized long getPosition() {
			// An idle player, or a MediaPlayer that throws IllegalStateException, reports position
			// 0.
			if (isInIdle()) {
				return 0;
			}
			long pos = 0;
			try {
				pos = m_player.getCurrentPosition();
				pos = Math.round(pos);
			} catch (IllegalStateException e) {
				pos = 0;
			}
			return pos;
		}

		/**
		 * Plays Current Song
		 */
		public void playCurrent() {
			Song currentSong = this.getCurrentSong();
			if (currentSong != null) {
				// Does nothing when no song is current.
				this.play(this.getCurrentSong());
			}
		}

		/**
		 * Cycles through the repeat modes
		 */
		public synchronized void changeRepeatMode() {
			// Cycles the repeat mode through 0, 1 and 2, then back to 0.
			this.setRepeatMode((this.getRepeatMode() + 1) % 3);
		}

		/**
		 * Releases the wake lock shortly after the song completes
		 * {@inheritDoc}
		 */
		public void onCompletion(MediaPlayer mp) {
			// The wake lock is released 10 s after a song ends. If the next song starts in time,
			// native_play removes this pending release.
			mUpdateHandler.sendEmptyMessageDelayed(RELEASE_WAKELOCK,
					10 * 1000);
			mLastAction = ACTION_FINISHED;
			super.onComplete();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.media.MediaPlayer.OnErrorListener#onError(android.media.
		 * MediaPlayer, int, int)
		 */
		public boolean onError(MediaPlayer player, int what, int extra) {
			StatusHandler.showToast("unsupported media type",CytevelService.this);
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}

		/**
		 * Shows a message when there is no song to play
		 */
		public void notifyGui() {
			if (this.getCurrentSong() == null) {
				StatusHandler.showToast(StatusHandler.DIALOG_END_PLAYLIST,mService);
			}
		}

		/**
		 * Pauses Player
		 */
		@Override
		public synchronized void native_pause(final Song song) {
			// The lock is released only after IDLE_DELAY, and a resume within that window removes
			// the pending release.
			mUpdateHandler.removeMessages(OBTAIN_WAKELOCK);

			mUpdateHandler.sendMessageDelayed(mUpdateHandler
					.obtainMessage(RELEASE_WAKELOCK), IDLE_DELAY);

			if (mService != null) {
				if (m_player.isPlaying()) {
					m_player.pause();
				}

				mService.removeNotificationForSong();
			}
		}

		/**
		 * Starts Player
		 */
		@Override
		public synchronized void native_play(final Song song)
				throws IOException {
			mUpdateHandler.removeMessages(RELEASE_WAKELOCK);
			mUpdateHandler.sendEmptyMessage(OBTAIN_WAKELOCK);

			if (mService != null) {
				// setDataSource is accepted only on a reset (idle) MediaPlayer. On
				// IllegalStateException it resets and retries once, and an IOException propagates
				// to the caller.
				m_player.reset();
				try {
					m_player.setDataSource(song.getFileName());
				} catch (IllegalStateException e) {
					Log.e(TAG, e.getMessage(), e);
					m_player.reset();
					m_player.setDataSource(song.getFileName());
				}
				// Preparation is asynchronous; audio starts later in onPrepared, and only if the
				// state is still 2 and the player is not buffering.
				m_player.prepareAsync();
				mService.setNotification(song);
				isBuffering = false;
			}
		}

		/**
		 * Resumes Player
		 */
		@Override
		public synchronized void native_resume(final Song song) {
			mUpdateHandler.removeMessages(RELEASE_WAKELOCK);
			mUpdateHandler.sendEmptyMessage(OBTAIN_WAKELOCK);

			if (mService != null) {
				// Starts directly because a resumed player is already prepared.
				m_player.start();
				mService.setNotification(song);
				isBuffering = false;
			}
		}

		/**
		 * Stops Player
		 */
		@Override
		public synchronized void native_stop(final Song song) {
			// Pending acquires are dropped and the release is deferred, as in native_pause.
			mUpdateHandler.removeMessages(OBTAIN_WAKELOCK);

			mUpdateHandler.sendMessageDelayed(mUpdateHandler
					.obtainMessage(RELEASE_WAKELOCK), IDLE_DELAY);

			if (mService != null) {
				mService.removeNotificationForSong();
				m_player.stop();
			}
		}

		@Override
		public long native_get_duration() {
			return m_player.getDuration();
		}

		@Override
		public void native_reset() throws IOException {
			m_player.reset();
		}

		@Override
		public boolean isPlaying() {
			boolean playing = false;
			try {
				// A MediaPlayer in an invalid state throws here; this is reported as not playing.
				playing = m_player.isPlaying();
			} catch (IllegalStateException e) {

			}
			return playing;
		}

		/**
		 * Set by buffer() and cleared by resumeFromBuffer, native_play and native_resume; it
		 * decides whether pause, resume and onPrepared touch the MediaPlayer.
		 */
		private boolean isBuffering = false;
		private SecondCountTimer mTimer;

		@Override
		public synchronized void resume() {
			// When buffering, idle, or not in state 4, the player is only marked state 2 and
			// listeners are told it resumed. No audio starts here; a later onPrepared or
			// resumeFromBuffer does the real start.
			if (this.isBuffering || this.isInIdle()
					|| this.getState() != 4) {
				notifyForSongResumed(this.getCurrentSong());
				setState(2);
			} else {
				if (!this.isInIdle()) {
					super.resume();
				} else {
					super.play(this.getCurrentSong(), true);
				}
			}
		}

		@Override
		public synchronized void pause() {
			// When buffering, idle, or not in state 2, the player is only marked state 4 and
			// listeners are notified. A prepare that completes afterwards then sees a state other
			// than 2 and stays silent.
			if (this.isBuffering || this.isInIdle()
					|| this.getState() != 2) {
				notifyForSongPaused(this.getCurrentSong());
				setState(4);
			} else {
				super.pause();
			}
		}

		@Override
		public synchronized void playNextSong(final boolean skipped) {
			Song currentSong = getCurrentSong();
			if (currentSong != null) {
				// Both values are converted to seconds. For example, a song stamped at 1000000 ms
				// with a 200000 ms duration is scrobbled at clock second 1150, because 1150 − 1000
				// = 150 is over 100.
				long position = this.getCurrentSongTimeStamp() / 1000;
				long duration = currentSong.getDuration() / 1000;
				boolean lastFmIsEnable = PreferenceManager
						.getDefaultSharedPreferences(mService).getBoolean(
								"lastfm_enable", false);
				if (lastFmIsEnable && position > 0
						&& (System.currentTimeMillis() / 1000) - position > duration / 2) {
					PostToSocialNetworkRequest.LastfmSong song = new PostToSocialNetworkRequest.LastfmSong(currentSong,
							"scrobble", position,
							(int) duration) {

						@Override
						protected String getMessage() {
							return null;
						}
					};
					ArrayList<PostToSocialNetworkRequest.ShareSong> songs = new ArrayList<PostToSocialNetworkRequest.ShareSong>();
					songs.add(song);
					final PostToSocialNetworkRequest request = new PostToSocialNetworkRequest(
							songs, mService.getDataBaseAdapter());
					// The scrobble request runs off the calling thread, inside an AsyncTask.
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							request.execute();
							return null;
						}
					};
					task.execute((Void[]) null);
				}
			}
			// Updated before the base class advances, so it already reflects this call when the
			// next song starts.
			mLastAction = skipped ? ACTION_SKIP_NEXT : ACTION_FINISHED;
			if (currentSong != null) {
				// the play ending here is kept as a listen until the service has it
				final Listen listen = new Listen(currentSong, getPosition(), System.currentTimeMillis() / 1000,
						TimeZone.getDefault().getID(), getSongGeneratorType(), skipped ? "skip" : "finished",
						String.valueOf(getRepeatMode()));
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							mDataBaseAdapter.getListenAdapter().insert(listen);
						} catch (SQLException e) {
							Log.e(TAG, e.getMessage(), e);
						}
						mJavaCore.uploadPendingListens();
						return null;
					}
				}.execute((Void[]) null);
			}
			super.playNextSong(skipped);
		}

		@Override
		public synchronized void playPrevSong() {
			super.playPrevSong();
			// Unlike playNextSong, this records the action only after the base class has switched
			// songs.
			mLastAction = ACTION_SKIP_PREV;
		}
		
		/**
		 * Returns last flag for action comlpeted player
		 * Note that ACTION_FINISHED is action that some how end in theplayer and was not call from user !!!!!
		 * @return int flag 
		 */
		public int getLastAction(){
			return mLastAction;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.
		 * MediaPlayer)
		 */
		@Override
		public synchronized void onPrepared(MediaPlayer mp) {
			// A pause or a buffering wait that came while the song was being prepared holds it.
			if (this.getState() == 2 && !isBuffering) {
				m_player.start();
			}
		}

		@Override
		public void seekTo(long pos) throws IOException {
			// The long position is cast to int for MediaPlayer, so values above Integer.MAX_VALUE
			// ms would wrap.
			m_player.seekTo((int) pos);
		}

		public synchronized void buffer() {
			// The MediaPlayer is paused only on the first buffer request while in state 2. The
			// logical state stays 2, so resumeFromBuffer knows playback should continue.
			if (!isBuffering && this.getState() == 2) {
				native_pause(this.getCurrentSong());
			}
			isBuffering = true;
		}

		public synchronized void resumeFromBuffer() {
			// Skipped when the user has paused (state 4). Otherwise the state is set to 4 before
			// super.resume, and an idle player restarts the current song instead.
			if (isBuffering && this.getState() != 4) {
				if (!this.isInIdle()) {
					this.setState(4);
					super.resume();
				} else {
					this.play(this.getCurrentSong(), true);
				}
			}
			isBuffering = false;
		}

		public boolean isBuffering() {
			return isBuffering;
		}
	}

	/**
	 * Handler of outside messages.
	 */
	private class UpdateHandler extends Handler {
		/**
		 * The context passed in, used only as the context for toasts.
		 */
		private final Context cntx;

		public UpdateHandler(Context context) {
			cntx = context;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_TOAST:
				Bundle bundle = msg.getData();
				String toast = bundle.getString("toast");
				StatusHandler.showToast(toast, cntx);
				break;
			case UPDATE_WIDGET:
				CytevelService.this.updateWidget();
				break;
			case RELEASE_WAKELOCK:
				mWakeLock.release();
				break;

			case OBTAIN_WAKELOCK:
				mWakeLock.acquire();
				break;
			}

		}
	}

	/**
	 * Launches an Async task to search for artworks for the currently playing
	 * song.
	 */
	public void searchAlternativeArtworks() {
		// Stores the task so saveAlternativeArtwork can use it, so this must run first. Decoded
		// artworks are broadcast with action "control_menu" and song and artworks extras.
		mPreferredArtworkTask = new GetPreferredArtworksTask(getSongPlayer().getCurrentSong(),
				getJavaCore(), new GetPreferredArtworksTask.ArtworkListener() {

					@Override
					public void onArtworksDecoded(Song song,ArrayList<byte[]> artworks) {
						Intent intent = new Intent("control_menu");
						Bundle bundle = new Bundle();
						bundle.putSerializable("artworks", artworks);
						bundle.putSerializable("song", song);
						intent.putExtras(bundle);
						CytevelService.this.sendBroadcast(intent);
					}
				});
		mPreferredArtworkTask.search();
	}

	/**
	 * Saves a replacement artwork.
	 * 
	 * @param id index of the artwork in the list, -1 for default artwork
	 */
	public void saveAlternativeArtwork(int id) {
		// -1 clears the artwork of the song the search was made for, which is not necessarily the
		// current song, and writes it to the database on a background thread.
		if (id == -1) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					Song song = mPreferredArtworkTask.getSong();
					song.setArtwork(null);
					try {
						getJavaCore().getDataBaseAdapter().getSongAdapter()
								.update(song);
					} catch (SQLException e) {
						Log.e(TAG,e.getMessage(),e);
					}
					return null;
				}
			};
			task.execute((Void[]) null);
		} else {
			mPreferredArtworkTask.saveArtwork(id);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.location.LocationListener#onLocationChanged(android.location.
	 * Location)
	 */
	public void onLocationChanged(Location location) {
		// Every provider update replaces the stored location, including the first one after
		// startup.
		_location = location;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	public void onProviderDisabled(String provider) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	public void onProviderEnabled(String provider) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String,
	 * int, android.os.Bundle)
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Returns the last known location of the device
	 * 
	 * @return
	 */
	public Location getLocation() {
		// May be null if neither the cached fix nor any update has arrived yet.
		return _location;
	}

	@Override
	public void onSyncStarted() {
		setNotificationForSync();
	}

	@Override
	public void onDevicesRequested(int devices) {
		
	}

	@Override
	public void onSyncFinished(final boolean isDbReplaced) {
		removeSyncNotification();
		// Other components are told only when the database was replaced; the sync notification is
		// removed either way.
		if (isDbReplaced) {
			Intent intent = new Intent("com.cytevel.player.db_synched");
			sendBroadcast(intent);
		}
	}

	@Override
	public synchronized void onSongDownloadStart(Song song, int requestedPeers) {}

	@Override
	public synchronized void onSongDownloadFinished(Song song, boolean result, String socialFeedback) {
		Message msg = mUpdateHandler.obtainMessage(CytevelService.SHOW_TOAST);
		Bundle bundle = new Bundle();
		// Success toasts the song name; failure toasts the social feedback text instead.
		bundle.putString("toast", result ? song.getName()+" downloaded "
				: socialFeedback);
		msg.setData(bundle);
		mUpdateHandler.sendMessage(msg);
		Intent intent = new Intent("song_downloaded");
		Bundle b = new Bundle();
		b.putSerializable("song", song);
		intent.putExtras(b);
		sendBroadcast(intent);
		// Clears the song so isSongDownloading reports false once the result is in.
		mSongsForDownload.remove(song);
	}
	
	public synchronized void addSongForDownload(Song song) {
		this.mSongsForDownload.add(song);
	}
	
	public synchronized boolean isSongDownloading(Song song) {
		return mSongsForDownload.contains(song);
	}
	
	/**
	 * All three are fractions from 0 to 1: played part, downloaded part, and the previous
	 * downloaded value, used to spot a restarted download.
	 */
	private double mPlayerBufferPercent = 0;
	private double mP2PBufferPercent = 0;
	private double mP2PLastBufferPercent = 0; 
	
	@Override
	public void onSongStreamingUpdate(Song song, long offset, long len) {
		if (song.equals(this.getSongPlayer().getCurrentSong())) {
			// For example, offset 600000 plus len 100000 over a 1000000-byte file gives 0.7. A
			// value lower than the previous one resets the played and previous fractions to 0.
			mP2PBufferPercent = ((double)(offset + len)) / song.getFileSize().intValue();
			if (mP2PLastBufferPercent > mP2PBufferPercent) {
				mP2PLastBufferPercent = mPlayerBufferPercent = 0;
			}
			mP2PLastBufferPercent = mP2PBufferPercent;		
			bufferIfNeeded(mP2PBufferPercent, mPlayerBufferPercent);
		}
	}
	
	public void onPlayerBufferingUpdate(Song song, double bufferPercent) {
		// Only songs with a sync point feed played progress into the buffering check.
		if (song.getSyncPoint() != null) {
			mPlayerBufferPercent = bufferPercent;
			bufferIfNeeded(mP2PBufferPercent, mPlayerBufferPercent);
		}
	}

	private void bufferIfNeeded(double p2pBufferPercent, double playerBufferPercent) {
		double currentBufferSize = getStreamingBufferSize(playerBufferPercent);
		// For example, at played 0.5 the window is 0.1, so playback resumes when more than 0.65 is
		// downloaded and pauses below 0.6. Between those two values nothing changes.
		if (playerBufferPercent + currentBufferSize  * 1.5 < p2pBufferPercent) {	// add some margin to coruspond with peers
			mSongPlayer.resumeFromBuffer();
		} else if (playerBufferPercent + currentBufferSize > p2pBufferPercent) {
			mSongPlayer.buffer();
		}
	}

	private double getStreamingBufferSize(double playedPercents) {
		// The window is 10% of the song, shrinking near the end: played 0.95 gives 0.05.
		return Math.min(0.1, 1.0 - playedPercents);
	}
	
	public boolean isSkipAllowed(double percents) {
		double currentBufferSize = getStreamingBufferSize(percents);
		// For example, a target of 0.3 with 0.5 downloaded is allowed, because 0.3 + 0.1 = 0.4 is
		// less than 0.5.
		return (percents + currentBufferSize < mP2PBufferPercent);
	}
	
	@Override
	public void onStreamingStatus(boolean success, Song song) {
		// Failures for songs other than the current one are ignored. For the current song, a toast
		// is shown and playback stops.
		if (!success && song.equals(this.getSongPlayer().getCurrentSong())) {
			Message msg = mUpdateHandler.obtainMessage(CytevelService.SHOW_TOAST);
			Bundle bundle = new Bundle();
			bundle.putString("toast", " error in streaming ");
			msg.setData(bundle);
			mUpdateHandler.sendMessage(msg);
			getSongPlayer().stop();
		}
	}

	@Override
	public void onSongLoaded(Song song) {
		// Every loaded song starts with zero played and downloaded progress, so values from the
		// previous song cannot trigger buffering.
		mP2PBufferPercent = 0;
		mP2PLastBufferPercent = 0;
		mPlayerBufferPercent = 0;
	}
}
