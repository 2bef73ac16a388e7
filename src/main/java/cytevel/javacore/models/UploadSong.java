package cytevel.javacore.models;

/**
 * A slice of a song's file the service asked to be uploaded, as a preview or a fingerprint. An
 * offset and length of -1 mean the whole file.
 */
public class UploadSong {
	private Integer	mId;
	private Song	mSong;
	private int		mOffset;
	private int		mLength;

	public UploadSong(Song song, int offset, int length) {
		mSong = song;
		mOffset = offset;
		mLength = length;
	}

	/**
	 * @return the id of the queue entry, null until it is read from the queue
	 */
	public Integer getId() {
		return mId;
	}

	public void setId(Integer id) {
		mId = id;
	}

	/**
	 * @return the song, null when the queued song is no longer in the library
	 */
	public Song getSong() {
		return mSong;
	}

	public int getOffset() {
		return mOffset;
	}

	public int getLength() {
		return mLength;
	}

	@Override
	public String toString() {
		return (mSong != null ? mSong.getId() + "/" + mSong.getUploadId() : "null") + " " + mOffset + "+" + mLength;
	}
}
