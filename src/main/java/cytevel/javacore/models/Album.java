/*
 * Models an album that groups songs, identified by an optional database id, with a title, artwork,
 * artists, album-artist name and separate local and remote song counts. Song lists and counts come
 * from the adapter's song adapter through a where clause on song_album_id built from getId(). The
 * counting query also overwrites the cached mSongCount that the no-argument getSongsCount()
 * returns. The nested comparator orders albums by display name, then by the additional string.
 */
package cytevel.javacore.models;

import cytevel.javacore.db.DataBaseAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class Album extends SongContainer {
	private static final long serialVersionUID = 6000040703595498862L;
	
	private String				mTitle;
	private Integer				mId;
	private Artwork				mArtwork;
	private String				mAdditional;
	private Collection<Artist>	mArtists;
	private String				mAlbumArtist;
	private int					mSongCount;
	private int					mRemoteSongCount;
	
	public Album() {
		this(null, null, null);
	}
	
	public Album(Integer id) {
		this(id, null, null);
	}
	
	public Album(String title) {
		this(null, title, null);
	}
	
	public Album(Integer id, String title) {
		this(id, title, null);
	}
	
	/**
	 * Every other constructor delegates here. Artists start as an empty list, so getArtist() is
	 * non-null unless setArtist(null) is called.
	 */
	public Album(Integer id, String title, String additional) {
		mId = id;
		mTitle = title;
		mArtists = new ArrayList<Artist>();
		setAdditional(additional);
	}

	@Override
	public String getName() {
		return mTitle == null ? "<unknown>" : mTitle;
	}
	
	public void setName(String title) {
		mTitle = title;
	}
	
	@Override
	public Integer getId() {
		return mId;
	}
	
	public void setId(Integer id) {
		mId = id;
	}
	
	public void setArtwork(Artwork artwork) {
		mArtwork = artwork;
	}
	
	public Artwork getArtwork() {
		return mArtwork;
	}
	
	@Override
	public String toString() {
		return mTitle;
	}

	public void setArtist(Collection<Artist> artists) {
		mArtists = artists;
	}

	public Collection<Artist> getArtist() {
		return mArtists;
	}
	
	public ArrayList<Song> getSongs(DataBaseAdapter adapter, String where, int page, int count) throws SQLException {
		String w;
		
		// Caller text is ANDed to the album filter as given. For example, id 7 with "song_rating >
		// 3" gives "song_album_id = 7 AND song_rating > 3".
		if(where != null)
			w = String.format("song_album_id = %d AND %s", getId(), where);
		else
			w = String.format("song_album_id = %d", getId());
		
		// Pages are ordered by the song_track column.
		return adapter.getSongAdapter().select(w, page, count, "song_track");
	}

	@Override
	public Integer getContentHash() {
		// Identity is the id alone, so it is null until an id is set.
		return mId;
	}
	
	public static class AlbumComparator implements Comparator<Album> {
		@Override
		public int compare(Album o1, Album o2) {
			// getName() maps a null title to "<unknown>", so untitled albums compare equal to each
			// other.
			int cmp = o1.getName().compareTo(o2.getName());
			// The tie-break applies only when both albums have an additional string; otherwise
			// equal names give 0.
			if((cmp == 0) && (o1.mAdditional != null) && (o2.mAdditional != null))
				return o1.mAdditional.compareTo(o2.mAdditional);
			return cmp;
		}
	}
	
	public void setAdditional(String add) {
		mAdditional = add;
	}
	
	public String getAdditional() {
		return mAdditional;
	}
	
	public String getListenType() {
		return "album";
	}
	
	public void setSongCount(int count) {
		mSongCount = count;
	}

	@Override
	public int getSongsCount() {
		return mSongCount;
	}

	public void setAlbumArtist(String name) {
		mAlbumArtist = name;
	}
	
	public String getAlbumArtist() {
		return mAlbumArtist;
	}

	@Override
	public int getSongsCount(DataBaseAdapter adapter) throws SQLException {
		// Queries the database and caches the result, so later getSongsCount() calls return this
		// value.
		mSongCount = adapter.getSongAdapter().getCount(String.format("%s = %d", "song_album_id", getId()));
		return mSongCount;
	}
	
	public void setRemoteSongCount(int count) {
		mRemoteSongCount = count;
	}

	public int getRemoteSongCount() {
		return mRemoteSongCount;
	}
}
