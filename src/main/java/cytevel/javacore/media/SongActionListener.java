package cytevel.javacore.media;

import cytevel.javacore.models.Song;

/**
 * Told of what the song player does. Calls may arrive on any thread.
 */
public interface SongActionListener {

	/**
	 * A song started playing.
	 * 
	 * @param result 0 when it plays; 3 no connection, 4 no peers, 5 the file can not be played,
	 *            and in these cases the player stops
	 */
	public void onSongPlayed(int result, Song song);

	public void onSongPaused(Song song);

	public void onSongResumed(Song song);

	public void onSongStopped(Song song);

	/**
	 * A new current song, told before any other call about it; null at the end of the list.
	 */
	public void onSongLoaded(Song song);

	/**
	 * A part of a streamed song arrived; everything up to offset + length is there now.
	 */
	public void onSongStreamingUpdate(Song song, long offset, long length);

	/**
	 * Streaming of the song ended, completely or with an error.
	 */
	public void onStreamingStatus(boolean success, Song song);
}
