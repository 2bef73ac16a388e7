package cytevel.javacore.models;

/**
 * One play of a song, kept until it is uploaded to the service.
 */
public class Listen {
	private Integer	mId;
	private Song	mListenSong;
	/**
	 * How long the song played, in milliseconds.
	 */
	private long	mEndTime;
	/**
	 * When the play ended, in seconds since the epoch.
	 */
	private long	mDate;
	private String	mTimeZone;
	/**
	 * The listen type of what the song was played from, e.g. "album" or "smart shuffle".
	 */
	private String	mSourceType;
	private String	mAction;
	private String	mMode;

	public Listen(Song listenSong, long endTime, long date, String timeZone, String sourceType, String action, String mode) {
		mListenSong = listenSong;
		mEndTime = endTime;
		mDate = date;
		mTimeZone = timeZone;
		mSourceType = sourceType;
		mAction = action;
		mMode = mode;
	}

	public Integer getId() {
		return mId;
	}

	public void setId(Integer id) {
		mId = id;
	}

	public Song getListenSong() {
		return mListenSong;
	}

	public long getEndTime() {
		return mEndTime;
	}

	public long getDate() {
		return mDate;
	}

	public String getTimeZone() {
		return mTimeZone;
	}

	public String getSourceType() {
		return mSourceType;
	}

	public String getAction() {
		return mAction;
	}

	public String getMode() {
		return mMode;
	}
}
