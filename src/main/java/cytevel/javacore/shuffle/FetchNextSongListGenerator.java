package cytevel.javacore.shuffle;

import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Song;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a seed song and then the songs the mood map finds like it, most alike first. The list is
 * read from the database on first use, so constructing this is cheap.
 */
public class FetchNextSongListGenerator implements NextSongGenerator {

	private static final String TAG = "FetchNextSongListGenerator";

	private final CytevelGenerator mMoodMap;
	private final Song mSeed;
	private Song mCurrentSong;
	private List<Song> mSongs;
	/** Index of the current song; the seed is at 0 */
	private int mPosition;

	public FetchNextSongListGenerator(Song seed, CytevelGenerator moodMap) {
		mSeed = seed;
		mCurrentSong = seed;
		mMoodMap = moodMap;
		mPosition = 0;
	}

	/**
	 * The seed followed by the songs like it.
	 */
	public synchronized List<Song> getSongs() throws SQLException {
		if (mSongs == null) {
			mSongs = mMoodMap.getSongsLike(mSeed);
		}
		return new ArrayList<Song>(mSongs);
	}

	/**
	 * The position moves on the caller's thread, and the song is read on a thread of its own.
	 */
	@Override
	public void getNextSong(boolean bForced, final SongFetchedListener listener) {
		final int position;
		synchronized (this) {
			position = ++mPosition;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				Song song = null;
				try {
					List<Song> songs = getSongs();
					if (position < songs.size()) {
						song = songs.get(position);
					}
				} catch (SQLException e) {
					Log.e(TAG, e);
				}
				setCurrentSong(song);
				listener.onSongReady(song);
			}
		}, TAG).start();
	}

	@Override
	public boolean isValid() {
		return mSeed != null;
	}

	@Override
	public synchronized void setCurrentSong(Song song) {
		mCurrentSong = song;
	}

	@Override
	public synchronized Song getCurrentSong() {
		return mCurrentSong;
	}

	@Override
	public Song getPrevSong() {
		return null;
	}

	@Override
	public String getListenType() {
		return "similar";
	}

	@Override
	public synchronized void regenerate() {
		mPosition = -1;
	}

	/**
	 * Unknown, and so false, until the list has been read.
	 */
	@Override
	public synchronized boolean isLastElement() {
		return mSongs != null && mPosition >= mSongs.size() - 1;
	}
}
