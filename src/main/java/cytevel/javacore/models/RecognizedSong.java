package cytevel.javacore.models;

import cytevel.javacore.requests.server.PostToSocialNetworkRequest;

/**
 * A song the service named for a recorded clip. Artist and album are the names the service gave,
 * as the song need not be in the library.
 */
public class RecognizedSong extends IModel implements PostToSocialNetworkRequest.Share {
	private static final long serialVersionUID = 4719406221083516478L;

	private Integer	mId;
	private String	mTitle;
	private String	mServerId;
	private String	mArtist;
	private String	mAlbum;
	/**
	 * The artwork file, relative to the storage directory, or null until it is downloaded.
	 */
	private String	mCoverArt;

	@Override
	public Integer getId() {
		return mId;
	}

	public void setId(Integer id) {
		mId = id;
	}

	@Override
	public String getName() {
		return mTitle;
	}

	public void setName(String title) {
		mTitle = title;
	}

	@Override
	public String getServerId() {
		return mServerId;
	}

	public void setServerId(String serverId) {
		mServerId = serverId;
	}

	@Override
	public String getArtistName() {
		return mArtist;
	}

	public void setArtist(String artist) {
		mArtist = artist;
	}

	@Override
	public String getAlbumName() {
		return mAlbum;
	}

	public void setAlbum(String album) {
		mAlbum = album;
	}

	@Override
	public String getSongName() {
		return mTitle;
	}

	public String getCoverArt() {
		return mCoverArt;
	}

	public void setCoverArt(String coverArt) {
		mCoverArt = coverArt;
	}

	/**
	 * Like a song's, the content hash is the id.
	 */
	@Override
	public Integer getContentHash() {
		return mId;
	}
}
