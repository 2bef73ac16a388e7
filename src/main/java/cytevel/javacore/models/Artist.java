/*
 * Models an artist that groups songs, identified by an optional id and a name. Songs are paged and
 * counted through the song adapter with a song_artist_id filter built from getId(). The counting
 * query caches its result in mSongCount for the no-argument getter. The nested comparator orders
 * artists by their stored name.
 */
package cytevel.javacore.models;

import cytevel.javacore.db.DataBaseAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;

public class Artist extends SongContainer {
	private static final long serialVersionUID = -1570908168818342322L;
	
	private Integer mId;
	private String	mName;
	private int		mSongCount;
	private int		mSongRemoteCount;
	
	public Artist() {
		this(null, null);
	}
	
	public Artist(Integer id) {
		this(id, null);
	}
	
	public Artist(String name) {
		this(null, name);
	}
	
	public Artist(Integer id, String name) {
		mName = name;
		mId = id;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	@Override
	public String getName() {
		return mName;
	}
	
	@Override
	public Integer getId() {
		return mId;
	}
	
	public void setId(Integer id) {
		mId = id;
	}
	
	public static class ArtistComparator implements Comparator<Artist> {
		@Override
		public int compare(Artist o1, Artist o2) {
			// Names are compared as stored; unlike Album's comparator, no placeholder replaces a
			// null name.
			return o1.mName.compareTo(o2.mName);
		}
	}

	@Override
	public String toString() {
		return mName;
	}
	
	public ArrayList<Song> getSongs(DataBaseAdapter adapter, String where, int page, int count) throws SQLException {
		String w;
		
		if(where != null)
			w = String.format("song_artist_id = %d AND %s", getId(), where);
		else
			w = String.format("song_artist_id = %d", getId());
		
		// No sort column is passed, unlike Album, so order is whatever select uses by default.
		return adapter.getSongAdapter().select(w, page, count);
	}

	@Override
	public Integer getContentHash() {
		return mId;
	}

	@Override
	public String getListenType() {
		return "artist";
	}

	public void setSongsCount(int count) {
		mSongCount = count;
	}
	
	@Override
	public int getSongsCount() {
		return mSongCount;
	}

	@Override
	public int getSongsCount(DataBaseAdapter adapter) throws SQLException {
		// Refreshes the cached count that getSongsCount() returns.
		mSongCount = adapter.getSongAdapter().getCount(String.format("%s = %d", "song_artist_id", getId()));
		return mSongCount;
	}
	
	public void setSongRemoteCount(int count) {
		mSongRemoteCount = count;
	}

	public int getSongRemoteCount() {
		return mSongRemoteCount;
	}
}
