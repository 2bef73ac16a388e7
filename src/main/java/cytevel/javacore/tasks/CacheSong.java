/*
 * Runs a background loop that picks a song with a sync-point id from synced playlists and
 * downloads it over P2P, one song at a time. Each pass selects a candidate, waits on mLock's
 * condition while suspended or when none was found, starts the download, then waits on a plain
 * monitor until onSongDownloadFinished (this task is registered as the core's download listener in
 * the constructor) clears the resource id, and then sleeps five seconds. suspend terminates an
 * active P2P session; resume and cancel release the condition wait, and cancel also wakes the
 * download wait so the loop can end.
 */
package cytevel.javacore.tasks;

import com.cytevel.p2p.P2PPeerInfo;
import com.cytevel.p2p.P2PResourceInfo;
import com.cytevel.p2p.P2PService;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;
import cytevel.javacore.requests.server.GetSongOnlinePeers;
import cytevel.javacore.utils.ThreadUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CacheSong extends AbstractStoppableTask implements
		JavaCore.SongDownloadListener {

	private static final String TAG = "CacheSong";

	public interface CacheSongListener {
		void onSongCacheFinished();
	}

	/**
	 * Monitor on which execute waits for a download to end; onSongDownloadFinished and cancel
	 * notify it.
	 */
	private Object lock = new Object();
	private Lock mLock = new ReentrantLock();
	/**
	 * Signaled by resume, and through it by cancel, to release a pass blocked while suspended or
	 * without a candidate.
	 */
	private Condition mCondition = mLock.newCondition();

	private String resourceId = null;
	private String sessionId = null;
	/**
	 * Volatile because cancel writes it from another thread while the loop reads it.
	 */
	private volatile boolean isRunning = true;
	private boolean isSuspended = false;

	public CacheSong(final JavaCore core) {
		super(core);
		getJavaCore().setSongDownloadListener(this);
	}

	@Override
	public void execute() {
		Log.e(TAG, " task started ");
		try {
			while (isRunning) {
				String where = String.format("objflags_flags & %d > 0", Playlist.NOTSYNCED_FLAGS_SYNCED);
				ArrayList<Playlist> playlists = getDataBaseAdapter()
						.getPlaylistAdapter().select(where, 0, -1);
				Song song = null;
				// Each playlist with a match overwrites song, so the candidate is the first such
				// song of the last matching playlist.
				for (Playlist p : playlists) {
					ArrayList<Song> songs = p.getSongs(getDataBaseAdapter(),
							String.format("%s IS NOT NULL", "song_sp_id"),
							0, 1);
					if (songs.size() > 0) {
						song = songs.get(0);
					}
				}
				boolean isSongStartedToDownload = false;
				try {
					mLock.lock();
					// Blocks with no candidate or while suspended, until resume or cancel signals
					// the condition. A cancel that came before the lock is seen here.
					if (isRunning && (isSuspended || song == null)) {
						// A single await rather than a loop: after any wake the pass goes on, and
						// with no song it only sleeps and queries again.
						mCondition.await();
					}
					if (song != null && !isSuspended) {
						isSongStartedToDownload = downloadSong(song);
					}
				} catch (InterruptedException e) {

				} finally {
					mLock.unlock();
				}

				// onSongDownloadFinished clears resourceId and notifies lock whatever the outcome;
				// cancel notifies it too.
				if (isSongStartedToDownload) {
					// wait until the download of the song has finished
					synchronized (lock) {
						try {
							// Looping on resourceId covers a finish that was notified before this
							// thread reached wait, since that finish already set it to null.
							while (isRunning && resourceId != null) {
								lock.wait();
							}
						} catch (InterruptedException e) {
						}
					}
				}

				// The five-second pause also follows a cancel, so stopping can take up to that
				// long.
				ThreadUtils.sleep(5000);
			}

		} catch (SQLException e) {
			Log.e(TAG, e);
		}
		Log.e(TAG, " task finished ");
	}

	@Override
	public void cancel() {
		// Set before waking the waits, so each woken wait sees the loop should stop.
		isRunning = false;
		resume();
		synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	protected boolean isConnectionNeeded() {
		return true;
	}

	@Override
	public void onSongDownloadStart(final Song song, final int devices) {

	}

	@Override
	public void onSongDownloadFinished(final Song song,
			final boolean downloaded, final String error) {
		// A failed song is left unchanged in the database, so a later pass can pick it again.
		if (downloaded) {
			song.setSyncPoint(null);
			try {
				getDataBaseAdapter().getSongAdapter().markDownloaded(song);
				getDataBaseAdapter().getSongAdapter().update(song);
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
		}
		// Cleared whatever the outcome, so the loop goes on and a later suspend does not
		// terminate a session that has already finished.
		synchronized (lock) {
			sessionId = null;
			resourceId = null;
			lock.notify();
		}
	}

	public void suspend() {
		Log.e(TAG, " suspend ");
		try {
			mLock.lock();
			isSuspended = true;
			// Both ids set means a session was posted and its finish has not yet been reported.
			if (resourceId != null && sessionId != null) {
				P2PService.terminateP2PSession(sessionId);
				P2PService.terminateP2PStreamingContext(resourceId);
			}
		} finally {
			mLock.unlock();
		}
	}

	public void resume() {
		Log.e(TAG, " resume start");
		try {
			mLock.lock();
			isSuspended = false;
			mCondition.signal();
		} finally {
			mLock.unlock();
		}
		Log.e(TAG, " resume end");
	}

	private void post(final String sessionId, final P2PResourceInfo[] p2prinfo,
			final P2PPeerInfo[] peers) {
		// Only the first resource id is tracked; downloadSong always passes an array of exactly
		// one.
		resourceId = p2prinfo[0]._resourceId;
		this.sessionId = sessionId;
		P2PService.postResourceRequest(sessionId, p2prinfo, peers);
	}

	private boolean downloadSong(final Song song) {
		boolean started = false;
		// A song missing its server id or hash is skipped without a listener call; started stays
		// false and the loop just sleeps.
		if (song.getServerId() != null && song.getHash() != null) {
			GetSongOnlinePeers sp = new GetSongOnlinePeers(song,
					getJavaCore().getDataBaseAdapter());
			if (sp.execute() && sp.getPeers() != null && sp.getPeers().length > 0) {
				P2PPeerInfo[] peers = sp.getPeers();
				P2PResourceInfo[] p2prinfo = new P2PResourceInfo[] { new P2PResourceInfo() };
				// Built as "s", then "*si" plus the server id, then "*h" plus the hash; server id
				// 42 with hash ab gives s*si42*hab.
				StringBuffer sb = new StringBuffer("s");
				sb.append(String.format("*si%s",
						song.getServerId()));
				sb.append(String.format("*h%s", song.getHash()));
				p2prinfo[0]._resourceId = sb.toString();
				getJavaCore().getSongDownloadListener().onSongDownloadStart(
						song, sp.getPeers().length);
				post(sp.getSessionId(), p2prinfo, peers);
				started = true;
			} else {
				// Reporting failure through the listener clears the ids and notifies lock; started
				// stays false, so execute does not wait.
				getJavaCore().getSongDownloadListener().onSongDownloadFinished(
						song, false, "no online peers");
			}
		}
		return started;
	}

}
