/*
 * Models a playlist with an id, a name, two flag ints, an in-memory song list and cached local and
 * remote counts. Unlike Album and Artist, database paging and counting go through the playlist
 * adapter, which receives this playlist itself. The in-memory list from getSongs()/setSongs() is
 * separate from what the adapter query returns.
 */
package cytevel.javacore.models;

import cytevel.javacore.db.DataBaseAdapter;

import java.sql.SQLException;
import java.util.ArrayList;

public class Playlist extends SongContainer {
	private static final long	serialVersionUID	= -5413959336425861299L;

	/**
	 * These three constants all equal 1, so a stored value cannot tell them apart; which field a
	 * value belongs in decides its meaning.
	 */
	public static final int		FLAGS_SYNCHED			= 1;
	public static final int		FLAGS_IMMUTABLE			= 1;
	public static final int		NOTSYNCED_FLAGS_SYNCED	= 1;

	/**
	 * The SYNCED_FLAGS_ values are distinct bits and can be combined with |. For example, a user
	 * smart playlist is 8 | 4 = 12.
	 */
	public static final int		SYNCED_FLAGS_USER		= 8;
	public static final int		SYNCED_FLAGS_SMART		= 4;
	public static final int		SYNCED_FLAGS_PLAY_QUEUE = 2;
	public static final int		SYNCED_FLAGS_IMMUTABLE	= 1;
	
	public static final int		OBJECT_TYPE				= 2;
	
	private Integer				mId;
	private String				mName;
	private int					mFlags;
	private int					mNSFlags;
	/**
	 * Stays null until setUserPlaylist is called and is not derived from the USER bit in mFlags.
	 */
	private Boolean				mUserPlaylist;
	private ArrayList<Song>		mSongs;
	private int					mSongCount;
	private int					mSongRemoteCount;
	
	public Playlist(Integer id, String name) {
		mName	= name;
		mId		= id;
		mSongs	= new ArrayList<Song>();
		// New playlists start flagged as user playlists, with no not-synced flags.
		mFlags	= SYNCED_FLAGS_USER;
		mNSFlags= 0;
	}
	
	public Playlist(String name) {
		this(null, name);
	}
	
	public Playlist() {
		this(null, null);
	}
	
	public Boolean isUserPlaylist() {
		return mUserPlaylist;
	}
	
	@Override
	public Integer getId() {
		return mId;
	}

	@Override
	public ArrayList<Song> getSongs(DataBaseAdapter adapter, String where, int page, int count) throws SQLException {
		return  adapter.getPlaylistAdapter().getSongs(this, where, page, count);
	}
	
	/**
	 * Returns only the in-memory list; it does no database lookup.
	 */
	public ArrayList<Song> getSongs() {
		return mSongs;
	}
	
	public void setSongs(ArrayList<Song> songs) {
		mSongs = songs;
	}

	@Override
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setId(Integer id) {
		mId = id;
	}
 
	public void setUserPlaylist(Boolean userPlaylist) {
		mUserPlaylist = userPlaylist;
	}

	@Override
	public String toString() {
		return mName;
	}

	@Override
	public Integer getContentHash() {
		// Derived from the name, not the id, so it works for unsaved playlists.
		return mName.hashCode();
	}
	
	@Override
	public String getListenType() {
		return "playlist";
	}

	@Override
	public int getSongsCount() {
		return mSongCount;
	}

	public void setSongCount(int count) {
		mSongCount = count;
	}

	@Override
	public int getSongsCount(DataBaseAdapter adapter) throws SQLException {
		// A null filter counts every song in the playlist; the result is cached for
		// getSongsCount().
		mSongCount = adapter.getPlaylistAdapter().getSongsCount(this, null);
		return mSongCount;
	}
	
	public void setSongRemoteCount(int count) {
		mSongRemoteCount = count;
	}
	
	public int getSongRemoteCount() {
		return mSongRemoteCount;
	}
	
	public void setFlags(int flags) {
		mFlags = flags;
	}
	
	public int getFlags() {
		return mFlags;
	}
	
	public void setNSFlags(int nsFlags) {
		mNSFlags = nsFlags;
	}
	
	public int getNSFlags() {
		return mNSFlags;
	}
}
