package cytevel.javacore.media;

import com.cytevel.p2p.P2PResourceCallbacks;
import com.cytevel.p2p.P2PResourceInfo;
import com.cytevel.p2p.P2PService;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.ConnectionManager;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Song;
import cytevel.javacore.requests.server.GetSongOnlinePeers;
import cytevel.javacore.shuffle.NextSongGenerator;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Player logic without a platform: states, repeat modes, the next song from a generator, a
 * history for the previous song, listeners, and the streaming of remote songs from peers. The
 * subclass drives the platform's media player through the native_* hooks. The constructor calls
 * no hook, because the subclass sets up its media player only after it.
 */
public abstract class SongPlayer {

	private static final String TAG = "SongPlayer";

	private static final int STATE_STOPPED = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_PAUSED = 4;

	private static final int REPEAT_ALL = 1;
	private static final int REPEAT_ONE = 2;

	private static final int RESULT_OK = 0;
	private static final int RESULT_NO_CONNECTION = 3;
	private static final int RESULT_NO_PEERS = 4;
	private static final int RESULT_CAN_NOT_PLAY = 5;

	private static final int HISTORY_SIZE = 100;

	/** Streamed songs are stored here while they play */
	private static final String STREAMING_DIR = "/cytevel/cache/";

	/**
	 * Part of a streamed song, in percent, asked for before the peers report progress. The service
	 * leaves buffering at 15%.
	 */
	private static final long MIN_TO_BUFFER_PERCENT = 15;

	private final JavaCore mJavaCore;
	private final CopyOnWriteArrayList<SongActionListener> mListeners = new CopyOnWriteArrayList<SongActionListener>();
	private final LinkedList<Song> mHistory = new LinkedList<Song>();
	/** Songs left by playPrevSong; playNextSong takes them back before asking the generator */
	private final LinkedList<Song> mForward = new LinkedList<Song>();
	private NextSongGenerator mGenerator;
	private Song mCurrentSong;
	private int mState = STATE_STOPPED;
	private int mRepeatMode = 0;
	private long mTimeStamp;
	/** True while the native player holds a song */
	private boolean mLoaded;
	/** The last fetch asked of the generator; answers to older ones are dropped */
	private FetchListener mPendingFetch;
	private volatile Stream mStream;

	protected SongPlayer(JavaCore core) {
		mJavaCore = core;
	}

	/**
	 * Position in the current song in ms, 0 when idle.
	 */
	public abstract long getPosition();

	/**
	 * Starts playing the file of the song from its start.
	 */
	protected abstract void native_play(Song song) throws IOException;

	protected abstract void native_pause(Song song);

	protected abstract void native_resume(Song song);

	protected abstract void native_stop(Song song);

	protected abstract long native_get_duration();

	protected abstract void native_reset() throws IOException;

	public abstract boolean isPlaying();

	public abstract void seekTo(long pos) throws IOException;

	/**
	 * Tells the user there is nothing to play. Called only on the thread of a caller of this
	 * class, never on a fetch or streaming thread.
	 */
	protected abstract void notifyGui();

	/**
	 * Holds playback until enough of a streamed song has arrived; the subclass resumes it with
	 * play(song, true) once the song's buffer allows.
	 */
	protected abstract void buffer();

	/**
	 * 1 stopped, 2 playing, 4 paused.
	 */
	public synchronized int getState() {
		return mState;
	}

	protected synchronized void setState(int state) {
		mState = state;
	}

	/**
	 * True while the native player holds no song: at first, after stop, and while a streamed song
	 * is buffering before it starts.
	 */
	protected synchronized boolean isInIdle() {
		return !mLoaded;
	}

	public synchronized Song getCurrentSong() {
		return mCurrentSong;
	}

	/**
	 * When the current song started, in ms since the epoch.
	 */
	protected synchronized long getCurrentSongTimeStamp() {
		return mTimeStamp;
	}

	/**
	 * 0 no repeat, 1 repeat all, 2 repeat the current song.
	 */
	public synchronized int getRepeatMode() {
		return mRepeatMode;
	}

	public synchronized void setRepeatMode(int mode) {
		mRepeatMode = mode;
	}

	public synchronized void clearHistory() {
		mHistory.clear();
		mForward.clear();
	}

	/**
	 * The listen type of the generator, "" without one.
	 */
	public synchronized String getSongGeneratorType() {
		String type = mGenerator == null ? null : mGenerator.getListenType();
		return type == null ? "" : type;
	}

	/**
	 * Next songs come from the generator from now on, and its current song, if it has one, becomes
	 * the current song of the player. The generator set before is told it has no current song any
	 * more, so a shared generator set again starts afresh.
	 */
	public synchronized void setNextSongGenerator(NextSongGenerator generator) {
		if (mGenerator != null) {
			mGenerator.setCurrentSong(null);
		}
		mGenerator = generator;
		mPendingFetch = null;
		mForward.clear();
		if (generator != null) {
			Song song = generator.getCurrentSong();
			if (song != null) {
				mCurrentSong = song;
			}
		}
	}

	/**
	 * Adding a listener that is already there does nothing.
	 */
	public void addOnSongChangedListener(SongActionListener listener) {
		mListeners.addIfAbsent(listener);
	}

	public void removeOnSongChangedListener(SongActionListener listener) {
		mListeners.remove(listener);
	}

	protected void play(Song song) {
		play(song, false);
	}

	/**
	 * @param restart true to start the current song over. It is no new song: it does not go to the
	 *            history and listeners get onSongPlayed only, with no onSongLoaded, unless a
	 *            streamed song has to be streamed anew.
	 */
	protected synchronized void play(Song song, boolean restart) {
		if (song == null) {
			notifyGui();
		} else if (restart) {
			restartSong(song);
		} else {
			startSong(song, true, true);
		}
	}

	public synchronized void pause() {
		if (mState == STATE_PLAYING) {
			native_pause(mCurrentSong);
			mState = STATE_PAUSED;
			notifyForSongPaused(mCurrentSong);
		}
	}

	public synchronized void resume() {
		if (mState == STATE_PAUSED && mCurrentSong != null) {
			if (!mLoaded) {
				restartSong(mCurrentSong);
			} else {
				native_resume(mCurrentSong);
				mState = STATE_PLAYING;
				notifyForSongResumed(mCurrentSong);
			}
		}
	}

	public synchronized void stop() {
		Song song = mCurrentSong;
		mPendingFetch = null;
		endStreaming();
		stopNative(song);
		if (mState != STATE_STOPPED) {
			mState = STATE_STOPPED;
			notifyForSongStopped(song);
		}
	}

	/**
	 * Ends streaming and forgets the native player, which the subclass releases.
	 */
	protected synchronized void release() {
		mPendingFetch = null;
		endStreaming();
		mLoaded = false;
		mState = STATE_STOPPED;
	}

	/**
	 * The current song ended by itself.
	 */
	protected synchronized void onComplete() {
		if (mRepeatMode == REPEAT_ONE && mCurrentSong != null) {
			restartSong(mCurrentSong);
		} else {
			playNextSong(false);
		}
	}

	/**
	 * Plays the song left by playPrevSong, or else asks the generator. The generator answers on a
	 * thread of its own. At the end of the list repeat all starts it over; otherwise the player
	 * stops and listeners get onSongLoaded(null).
	 * 
	 * @param skipped true when the user skipped, false when the song ended by itself
	 */
	public synchronized void playNextSong(boolean skipped) {
		if (!mForward.isEmpty()) {
			startSong(mForward.removeLast(), true, false);
			return;
		}
		NextSongGenerator generator = mGenerator;
		if (generator == null) {
			endOfList(true);
			return;
		}
		boolean regenerated = false;
		if (generator.isLastElement()) {
			if (mRepeatMode != REPEAT_ALL) {
				endOfList(true);
				return;
			}
			generator.regenerate();
			regenerated = true;
		}
		fetch(generator, skipped, !regenerated);
	}

	/**
	 * Plays the song played before the current one, or the current one again when there is none.
	 */
	public synchronized void playPrevSong() {
		Song prev = mHistory.pollLast();
		if (prev == null && mGenerator != null) {
			prev = mGenerator.getPrevSong();
		}
		if (prev == null) {
			if (mCurrentSong != null) {
				restartSong(mCurrentSong);
			} else {
				notifyGui();
			}
			return;
		}
		if (mCurrentSong != null) {
			mForward.addLast(mCurrentSong);
		}
		startSong(prev, false, false);
	}

	protected void notifyForSongResumed(Song song) {
		for (SongActionListener l : mListeners) {
			l.onSongResumed(song);
		}
	}

	protected void notifyForSongPaused(Song song) {
		for (SongActionListener l : mListeners) {
			l.onSongPaused(song);
		}
	}

	private void notifyForSongStopped(Song song) {
		for (SongActionListener l : mListeners) {
			l.onSongStopped(song);
		}
	}

	private void notifyForSongLoaded(Song song) {
		for (SongActionListener l : mListeners) {
			l.onSongLoaded(song);
		}
	}

	private void notifyForSongPlayed(int result, Song song) {
		for (SongActionListener l : mListeners) {
			l.onSongPlayed(result, song);
		}
	}

	/**
	 * Makes the song the new current song and plays it.
	 */
	private void startSong(Song song, boolean toHistory, boolean clearForward) {
		Song previous = mCurrentSong;
		mPendingFetch = null;
		if (toHistory && previous != null && !previous.equals(song)) {
			addToHistory(previous);
		}
		if (clearForward) {
			mForward.clear();
		}
		mCurrentSong = song;
		if (mGenerator != null) {
			mGenerator.setCurrentSong(song);
		}
		mTimeStamp = System.currentTimeMillis();
		endStreaming();
		if (song.getSyncPoint() != null) {
			stopNative(previous);
			mState = STATE_PLAYING;
			notifyForSongLoaded(song);
			startStreaming(song);
		} else {
			notifyForSongLoaded(song);
			playFile(song, song);
		}
	}

	/**
	 * Plays the current song again from its start; a streamed song plays from what has arrived.
	 */
	private void restartSong(Song song) {
		mPendingFetch = null;
		mCurrentSong = song;
		mTimeStamp = System.currentTimeMillis();
		Stream stream = mStream;
		if (stream != null && stream.mSong.equals(song)) {
			playFile(streamedCopy(song, stream.mTarget), song);
		} else {
			endStreaming();
			if (song.getSyncPoint() != null) {
				stopNative(song);
				mState = STATE_PLAYING;
				notifyForSongLoaded(song);
				startStreaming(song);
			} else {
				playFile(song, song);
			}
		}
	}

	/**
	 * Plays the file of source, which is the song itself or the copy of a streamed song that names
	 * the file the stream fills.
	 */
	private void playFile(Song source, Song song) {
		try {
			native_play(source);
			mLoaded = true;
			mState = STATE_PLAYING;
			notifyForSongPlayed(RESULT_OK, song);
			return;
		} catch (IOException e) {
			Log.e(TAG, e);
		} catch (RuntimeException e) {
			Log.e(TAG, e);
		}
		mLoaded = false;
		endStreaming();
		try {
			native_reset();
		} catch (IOException e) {
			Log.e(TAG, e);
		} catch (RuntimeException e) {
			Log.e(TAG, e);
		}
		mState = STATE_STOPPED;
		notifyForSongPlayed(RESULT_CAN_NOT_PLAY, song);
		notifyForSongStopped(song);
	}

	private void stopNative(Song song) {
		if (mLoaded) {
			try {
				native_stop(song);
			} catch (IllegalStateException e) {
				Log.e(TAG, e);
			}
			mLoaded = false;
		}
	}

	private void addToHistory(Song song) {
		mHistory.addLast(song);
		if (mHistory.size() > HISTORY_SIZE) {
			mHistory.removeFirst();
		}
	}

	/**
	 * Stops at the end of the list. The current song goes to the history and none follows it.
	 * 
	 * @param onCallerThread false on a fetch thread, where notifyGui may not run
	 */
	private void endOfList(boolean onCallerThread) {
		Song last = mCurrentSong;
		endStreaming();
		stopNative(last);
		if (last != null) {
			addToHistory(last);
		}
		mCurrentSong = null;
		mState = STATE_STOPPED;
		if (onCallerThread) {
			notifyGui();
		}
		notifyForSongLoaded(null);
		notifyForSongStopped(last);
	}

	private void fetch(NextSongGenerator generator, boolean skipped, boolean mayRegenerate) {
		FetchListener listener = new FetchListener(generator, mayRegenerate);
		mPendingFetch = listener;
		generator.getNextSong(skipped, listener);
	}

	private synchronized void onSongFetched(FetchListener fetch, Song song) {
		if (mPendingFetch != fetch || mGenerator != fetch.mFrom) {
			return;
		}
		mPendingFetch = null;
		if (song != null) {
			startSong(song, true, true);
		} else if (mRepeatMode == REPEAT_ALL && fetch.mMayRegenerate) {
			mGenerator.regenerate();
			fetch(mGenerator, false, false);
		} else {
			endOfList(false);
		}
	}

	private final class FetchListener implements NextSongGenerator.SongFetchedListener {
		private final NextSongGenerator mFrom;
		/** False once the generator was started over for this fetch, so an empty one ends */
		private final boolean mMayRegenerate;

		FetchListener(NextSongGenerator generator, boolean mayRegenerate) {
			mFrom = generator;
			mMayRegenerate = mayRegenerate;
		}

		@Override
		public void onSongReady(Song song) {
			onSongFetched(this, song);
		}
	}

	/**
	 * Streams a song from the peers that have it. The song starts once the subclass finds enough
	 * of it, through play(song, true).
	 */
	private void startStreaming(Song song) {
		buffer();
		File target = FileManager.getFile(STREAMING_DIR + "s" + System.currentTimeMillis() + "_"
				+ (song.getFileName() != null ? new File(song.getFileName()).getName() : song.getId()));
		final Stream stream = new Stream(song, target);
		mStream = stream;
		new Thread(new Runnable() {

			@Override
			public void run() {
				stream.request();
			}
		}, TAG).start();
	}

	private void endStreaming() {
		Stream stream = mStream;
		mStream = null;
		if (stream != null && stream.mSessionId != null) {
			terminate(stream);
		}
	}

	/**
	 * Ends a stream on a thread of its own, since the native side may be waiting on a callback
	 * of that stream that waits for this player. The context is named by its session, which is
	 * this stream's own, and not by its resource, which a later stream of the same song shares.
	 */
	private static void terminate(final Stream stream) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				P2PService.terminateP2PStreamingContext(stream.mSessionId);
			}
		}, TAG).start();
	}

	private synchronized void streamingFailed(Stream stream, int result) {
		if (mStream == stream) {
			mStream = null;
			mState = STATE_STOPPED;
			notifyForSongPlayed(result, stream.mSong);
			notifyForSongStopped(stream.mSong);
		}
	}

	/**
	 * The song with the file a stream fills, for the native player.
	 */
	private static Song streamedCopy(Song song, File target) {
		Song copy = new Song(song.getId(), song.getAlbum(), song.getName());
		copy.setArtist(song.getArtist());
		copy.setUrl(target.getAbsolutePath());
		return copy;
	}

	/**
	 * One streaming of a song, and the listener of its callbacks. Callbacks of a stream that is no
	 * longer the player's are dropped.
	 */
	private final class Stream implements P2PResourceCallbacks.StreamingListener {
		final Song mSong;
		final File mTarget;
		/** Set once the request is posted, under the player's lock */
		String mSessionId;

		Stream(Song song, File target) {
			mSong = song;
			mTarget = target;
		}

		/**
		 * Asks the service for the peers having the song and posts the streaming request to them.
		 */
		void request() {
			int result;
			if (!ConnectionManager.isConnected()) {
				result = RESULT_NO_CONNECTION;
			} else if (mSong.getServerId() == null || mSong.getHash() == null) {
				result = RESULT_CAN_NOT_PLAY;
			} else {
				GetSongOnlinePeers sp = new GetSongOnlinePeers(mSong, mJavaCore.getDataBaseAdapter());
				if (!sp.execute()) {
					result = RESULT_NO_CONNECTION;
				} else if (sp.getPeers() == null || sp.getPeers().length == 0) {
					result = RESULT_NO_PEERS;
				} else {
					if (mStream != this) {
						return;
					}
					P2PResourceInfo ri = new P2PResourceInfo();
					ri._resourceId = String.format("s*si%s*h%s", mSong.getServerId(), mSong.getHash());
					ri._data = this;
					mTarget.getParentFile().mkdirs();
					long size = mSong.getFileSize() == null ? 0 : mSong.getFileSize().longValue();
					boolean posted = P2PService.postStreamingResourceRequest(sp.getSessionId(), ri,
							sp.getPeers(), mTarget.getAbsolutePath(), size * MIN_TO_BUFFER_PERCENT / 100);
					if (posted) {
						synchronized (SongPlayer.this) {
							mSessionId = sp.getSessionId();
							// the player moved on while posting
							if (mStream != this) {
								terminate(this);
							}
						}
						return;
					}
					result = RESULT_NO_CONNECTION;
				}
			}
			streamingFailed(this, result);
		}

		@Override
		public void onProgress(String cacheFilePath, long off, long len) {
			if (mStream == this) {
				for (SongActionListener l : mListeners) {
					l.onSongStreamingUpdate(mSong, off, len);
				}
			}
		}

		@Override
		public void onStatusReceived(boolean status) {
			if (mStream == this) {
				for (SongActionListener l : mListeners) {
					l.onStreamingStatus(status, mSong);
				}
			}
		}
	}
}
