/*
 * Models a song with title, album, artist, artwork, file URL, and local, server and upload ids. It
 * also holds a track number, hash, sync point, file size, insertion date and an opaque user-data
 * slot. Implementing PostToSocialNetworkRequest.Share, it exposes artist, album and song names for
 * sharing. SongComparator orders songs by title, then by album, artist and URL.
 */
package cytevel.javacore.models;

import cytevel.javacore.requests.server.PostToSocialNetworkRequest;

import java.util.Comparator;

public class Song extends IModel implements PostToSocialNetworkRequest.Share {
	private static final long serialVersionUID = -4358399616296688427L;
	
	private String		mTitle;
	private Artist		mArtist;
	private Album		mAlbum;
	private Artwork		mArtwork;
	private Long		mDuration;
	private String		mUrl;
	private Integer		mId;
	/**
	 * Opaque caller data; this class only stores and returns it.
	 */
	private Object		mUserData; 
	private String		mServerId;
	private String		mUploadId;
	private Integer		mTrackNo;
	private Integer		mHash;
	private Integer		mSyncPoint;
	private Integer		mFileSize;
	private Integer		mInsertionDate;
	
	@Override
	public String toString() {
		// A missing title, artist or album prints as "null".
		return mTitle + " " + getArtist() + " " + getAlbum();
	}
	
	public Song() {
		this(null, null, null);
	}
	
	public Song(Integer id) {
		this(id, null, null);
	}
	
	public Song(String title) {
		this(null, null, title);
	}
	
	/**
	 * Artist, artwork, URL and the other fields stay null until their setters are called.
	 */
	public Song(Integer id, Album album, String title) {
		mId		= id;
		mAlbum	= album;
		mTitle	= title;
	}
	
	public Object getUserData() {
		return mUserData;
	}
	
	public void setUserData(Object data) {
		 mUserData = data;
	}
	
	public void setServerId(String id) {
		mServerId = id;
	}
	
	public String getServerId() {
		return mServerId;
	}
	
	public String getName() {
		return mTitle;
	}
	
	public void setName(String title) {
		mTitle = title;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	/**
	 * Returns the value given to setUrl.
	 */
	public String getFileName() {
		return mUrl;
	}
	
	public Integer getId() {
		return mId;
	}
	
	public void setId(Integer id) {
		mId = id;
	}
	
	public Long getDuration() {
		return mDuration;
	}
	
	/**
	 * Stored boxed, so getDuration() is null only until the first call here.
	 */
	public void setDuration(long d) {
		mDuration = d;
	}

	public static class SongComparator implements Comparator<Song> {
		/**
		 * Shared static instances; both comparators hold no state.
		 */
		private static Album.AlbumComparator	mAlbumComparator	= new Album.AlbumComparator();
		private static Artist.ArtistComparator	mArtistComparator	= new Artist.ArtistComparator();
		
		public int compare(Song o1, Song o2) {
			// Titles are compared first, so each song compared needs a non-null title.
			int cmp = o1.mTitle.compareTo(o2.mTitle);
			if(cmp == 0) {
				if(o1.mAlbum != null) {
					// Equal titles fall back to album order, e.g. two songs named "Intro" on
					// albums "A" and "B" put the "A" one first.
					cmp = mAlbumComparator.compare(o1.mAlbum, o2.mAlbum);
					if(cmp != 0) return cmp;
				}
				if(o1.mArtist != null) {
					cmp = mArtistComparator.compare(o1.mArtist, o2.mArtist);
					if(cmp != 0) return cmp;
				}
				// The file URL is the last tie-break, so songs matching on title, album and artist
				// are still ordered.
				cmp = o1.mUrl.compareTo(o2.mUrl);
			}
			return cmp;
		}
	}

	public void setAlbum(Album album) {
		mAlbum = album;
	}
	
	public Album getAlbum() {
		return mAlbum;
	}

	public Artist getArtist() {
		return mArtist;
	}

	public void setArtist(Artist artist) {
		mArtist = artist;
	}
	
	public void setUploadId(String id) {
		mUploadId = id;
	}
	
	public String getUploadId() {
		return mUploadId;
	}

	public Artwork getArtwork() {
		return mArtwork;
	}

	public void setArtwork(Artwork artwork) {
		mArtwork = artwork;
	}

	public void setTrackNo(int track){
		mTrackNo = track;
	}

	public Integer getTrackNo() {
		return mTrackNo;
	}

	@Override
	public String getArtistName() {
		// mArtist is dereferenced directly, so an artist must be set before sharing.
		return mArtist.getName();
	}

	@Override
	public String getAlbumName() {
		// Likewise requires an album; Album.getName() supplies "<unknown>" for a missing title.
		return mAlbum.getName();
	}

	@Override
	public String getSongName() {
		return mTitle;
	}
	
	public void setHash(Integer hash) {
		mHash = hash;
	}
	
	public Integer getHash() {
		return mHash;
	}

	@Override
	public Integer getContentHash() {
		// Identity is the database id, not the separate value kept by setHash.
		return mId;
	}

	public void setSyncPoint(Integer sp) {
		mSyncPoint = sp;
	}
	
	public Integer getSyncPoint() {
		return mSyncPoint;
	}
	
	public void setFileSize(Integer size) {
		mFileSize = size;
	}
	
	public Integer getFileSize() {
		return mFileSize;
	}

	public void setInsertionDate(Integer date) {

		mInsertionDate = date;
	}


	public Integer getInsertionDate() {
		return mInsertionDate;	}
}
