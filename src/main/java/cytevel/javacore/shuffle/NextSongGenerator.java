package cytevel.javacore.shuffle;

import cytevel.javacore.models.Song;

/**
 * Source of the songs a player plays one after another. The generator keeps its own current song,
 * which is the song to start with until the first fetch replaces it.
 */
public interface NextSongGenerator {

	/**
	 * Receives a fetched song, on whatever thread the generator fetched it. A null song means there
	 * is nothing more to play.
	 */
	public interface SongFetchedListener {

		public void onSongReady(Song song);
	}

	/**
	 * Moves on and hands the next song to the listener, usually asynchronously.
	 * 
	 * @param bForced true when the user skipped, false when the last song ended by itself
	 */
	public void getNextSong(boolean bForced, SongFetchedListener listener);

	/**
	 * True when the generator has any song to give.
	 */
	public boolean isValid();

	public void setCurrentSong(Song song);

	public Song getCurrentSong();

	/**
	 * The song before the current one, or null when the generator keeps no such song.
	 */
	public Song getPrevSong();

	/**
	 * Names the kind of playback, such as "list" or "smart shuffle".
	 */
	public String getListenType();

	/**
	 * Starts the sequence over, so the next fetch gives the first song again.
	 */
	public void regenerate();

	/**
	 * True when the current song is the last one the generator can give.
	 */
	public boolean isLastElement();
}
