package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Playlists and their songs. The songs of a playlist are the rows of playlist_songs, in the order
 * they were written; the song counts of a playlist follow them by trigger. The flags of this
 * device only (NS flags) are in object_flags, object type {@link Playlist#OBJECT_TYPE}.
 */
public final class PlaylistAdapter
{
	public static final String PLAYLIST_ID = "playlist_id";
	public static final String PLAYLIST_NAME = "playlist_name";
	public static final String PLAYLIST_FLAGS = "playlist_flags";
	public static final String PLAYLIST_SONG_COUNT = "playlist_song_count";
	public static final String PLAYLIST_REMOTE_SONG_COUNT = "playlist_remote_song_count";
	public static final String OBJFLAGS_FLAGS = "objflags_flags";

	private JavaCore mJavaCore;

	protected PlaylistAdapter(JavaCore core) {
		mJavaCore = core;
	}
	//------------------------------------------------
	//INSERT
	//------------------------------------------------
	/**
	 * Stores the playlist with its NS flags and songs, and sets its id. A name already in use
	 * throws, and nothing is stored.
	 */
	public int insert( Playlist playlist ) throws SQLException
	{
		IJavaCorePreparedStatement statement = null;

		try {
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement("INSERT INTO playlists (playlist_name, playlist_flags) VALUES (?,?)");
			playlist.setId(statement.executeInsert(new String[] { playlist.getName(), String.valueOf(playlist.getFlags()) }));
			statement.close();
			statement = null;

			if ( playlist.getNSFlags() != 0 ) {
				execute("INSERT INTO object_flags VALUES (?,?,?)", new String[] {
						String.valueOf(Playlist.OBJECT_TYPE), playlist.getId().toString(), String.valueOf(playlist.getNSFlags()) });
			}

			insertSongs(playlist.getId(), playlist.getSongs());
			mJavaCore.getConnection().commit();
			return playlist.getId();
		}
		finally {
			// Without the commit, ending the transaction rolls it back.
			mJavaCore.getConnection().endTransaction();

			if ( statement != null ) {
				statement.close();
			}
		}
	}
	/**
	 * Appends the song to the playlist; a song already in it stays where it is.
	 */
	public void insertSong( Playlist playlist, Song song ) throws SQLException
	{
		execute("INSERT OR IGNORE INTO playlist_songs (ps_playlist_id, ps_song_id) VALUES (?,?)",
				new String[] { playlist.getId().toString(), song.getId().toString() });
	}
	//------------------------------------------------
	//UPDATE
	//------------------------------------------------
	/**
	 * Replaces the songs of the playlist with its song list, in that order.
	 */
	public void update( Playlist playlist ) throws SQLException
	{
		try {
			mJavaCore.getConnection().beginTransaction();
			execute("DELETE FROM playlist_songs WHERE ps_playlist_id = ?", new String[] { playlist.getId().toString() });
			insertSongs(playlist.getId(), playlist.getSongs());
			mJavaCore.getConnection().commit();
		}
		finally {
			mJavaCore.getConnection().endTransaction();
		}
	}

	/**
	 * Stores the playlist's name. A name already in use throws.
	 */
	public void rename( Playlist playlist ) throws SQLException
	{
		execute("UPDATE playlists SET playlist_name = ? WHERE playlist_id = ?",
				new String[] { playlist.getName(), playlist.getId().toString() });
	}

	/**
	 * Sets or clears the NS flag that has this device keep the playlist's songs.
	 */
	public void markSynchable( Playlist playlist, boolean synchable ) throws SQLException
	{
		String type = String.valueOf(Playlist.OBJECT_TYPE);
		String id = playlist.getId().toString();

		try {
			mJavaCore.getConnection().beginTransaction();
			// As for songs, the flags row is made first, without overwriting an existing one.
			execute("INSERT OR IGNORE INTO object_flags VALUES (?,?,0)", new String[] { type, id });
			execute(String.format("UPDATE object_flags SET objflags_flags = (objflags_flags & ~%d) | ? WHERE objflags_object_type = ? AND objflags_rowid = ?",
					Playlist.NOTSYNCED_FLAGS_SYNCED),
					new String[] { String.valueOf(synchable ? Playlist.NOTSYNCED_FLAGS_SYNCED : 0), type, id });
			mJavaCore.getConnection().commit();
		}
		finally {
			mJavaCore.getConnection().endTransaction();
		}
	}
	//------------------------------------------------
	//SELECT
	//------------------------------------------------
	/**
	 * Select playlists, with their NS flags and songs, ordered by name.
	 * @param where - expression for filtering, on the columns of playlists and object_flags.
	 */
	public ArrayList<Playlist> select( String where, int offset, int limit ) throws SQLException
	{
		return select( where, null, offset, limit );
	}

	public ArrayList<Playlist> select( Collection<Integer> playlistIds, String where ) throws SQLException
	{
		StringBuilder sb = new StringBuilder("playlist_id IN (");
		String[] params = new String[playlistIds.size()];
		int i = 0;

		for ( Integer id : playlistIds ) {
			sb.append(i > 0 ? ",?" : "?");
			params[i++] = String.valueOf(id);
		}

		sb.append(')');

		if ( where != null )
		{
			sb.append(" AND ");
			sb.append(where);
		}

		return select( sb.toString(), params, 0, -1 );
	}

	private ArrayList<Playlist> select( String where, String[] params, int offset, int limit ) throws SQLException
	{
		StringBuilder sql = new StringBuilder(String.format(
				"SELECT * FROM playlists LEFT JOIN object_flags ON objflags_rowid = playlist_id AND objflags_object_type = %d ", Playlist.OBJECT_TYPE));

		if ( where != null ) {
			sql.append( String.format("WHERE %s ", where) );
		}

		sql.append("ORDER BY playlist_name COLLATE NOCASE ");

		if ( offset != 0 || limit != -1 ) {
			sql.append( String.format("LIMIT %d OFFSET %d ", limit, offset) );
		}

		ArrayList<Playlist> result = new ArrayList<Playlist>();
		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement( sql.toString() );
			cursor = statement.executeQuery(params);

			while ( cursor.moveToNext() ) {
				result.add( fetchPlaylistFromCursor(cursor) );
			}
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
			if ( cursor != null ) {
				cursor.close();
			}
		}

		// The songs are read once the statement has given its permit back.
		for ( Playlist playlist : result ) {
			playlist.setSongs( getSongs(playlist, null, 0, -1) );
		}

		return result;
	}
	//------------------------------------------------
	//SONGS
	//------------------------------------------------
	/**
	 * Songs of the playlist in its order.
	 * @param where - expression for filtering, on the columns of songs, artists, albums and artworks.
	 */
	public ArrayList<Song> getSongs( Playlist playlist, String where, int page, int count ) throws SQLException
	{
		StringBuilder sql = new StringBuilder("SELECT artworks.*, songs.*, artists.*, albums.* FROM playlist_songs ");
		sql.append("INNER JOIN songs ON song_id = ps_song_id ");
		sql.append("INNER JOIN artists ON artist_id = song_artist_id ");
		sql.append("INNER JOIN albums ON album_id = song_album_id ");
		sql.append("LEFT JOIN artworks ON artwork_id = song_artwork_id ");
		sql.append("WHERE ps_playlist_id = ? ");

		if ( where != null ) {
			sql.append( String.format("AND %s ", where) );
		}

		sql.append("ORDER BY ps_id ");

		if ( page != 0 || count != -1 ) {
			sql.append( String.format("LIMIT %d OFFSET %d ", count, page) );
		}

		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement( sql.toString() );
			cursor = statement.executeQuery(new String[] { playlist.getId().toString() });
			return SongAdapter.fetchSongsFromCursor(cursor);
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
			if ( cursor != null ) {
				cursor.close();
			}
		}
	}

	public int getSongsCount( Playlist playlist, String where ) throws SQLException
	{
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM playlist_songs INNER JOIN songs ON song_id = ps_song_id WHERE ps_playlist_id = ? ");

		if ( where != null ) {
			sql.append( String.format("AND %s", where) );
		}

		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement( sql.toString() );
			cursor = statement.executeQuery(new String[] { playlist.getId().toString() });
			cursor.moveToNext();
			return cursor.getInt(0);
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
			if ( cursor != null ) {
				cursor.close();
			}
		}
	}
	//------------------------------------------------
	//GET COUNT
	//------------------------------------------------
	public int getCount( String where ) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) FROM playlists ");

		if ( where != null )
			sql.append( String.format("WHERE %s", where) );

		IJavaCoreStatement statement = null;

		try {
			statement = mJavaCore.getConnection().createStatement();
			return statement.executeQueryForInt(sql.toString());
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
		}
	}
	//------------------------------------------------
	//DELETE
	//------------------------------------------------
	/**
	 * Delete playlists; their songs and NS flags go with them by trigger.
	 * @param playlist - playlist to delete.
	 * @param where - expression for filtering, used when playlist is null. If both are null,
	 * every playlist is deleted.
	 */
	public void delete( Playlist playlist, String where ) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		String[] params = null;
		sql.append("DELETE FROM playlists ");

		if ( playlist != null ) {
			sql.append("WHERE playlist_id = ?");
			params = new String[] { playlist.getId().toString() };
		}
		else if ( where != null ) {
			sql.append( String.format("WHERE %s", where ) );
		}

		execute(sql.toString(), params);
	}
	//------------------------------------------------
	//Utils
	//------------------------------------------------
	private void insertSongs( Integer playlistId, Collection<Song> songs ) throws SQLException
	{
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement("INSERT OR IGNORE INTO playlist_songs (ps_playlist_id, ps_song_id) VALUES (?,?)");

			for ( Song song : songs ) {
				statement.execute(new String[] { playlistId.toString(), song.getId().toString() });
			}
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
		}
	}

	private void execute( String sql, String[] params ) throws SQLException
	{
		mJavaCore.getDataBaseAdapter().execute(sql, params);
	}

	/**
	 * Fetch playlist-object from db-cursor, without its songs
	 * @param cursor for obtain data fields
	 * @return playlist-object
	 * @throws SQLException
	 */
	private static Playlist fetchPlaylistFromCursor( IJavaCoreCursor cursor ) throws SQLException {
		Playlist playlist = new Playlist(cursor.getInt(cursor.getColumnIndex( PLAYLIST_ID )), cursor.getString(cursor.getColumnIndex( PLAYLIST_NAME )));

		playlist.setFlags(cursor.getInt(cursor.getColumnIndex( PLAYLIST_FLAGS )));
		// A playlist without a flags row reads NULL here, that is 0.
		playlist.setNSFlags(cursor.getInt(cursor.getColumnIndex( OBJFLAGS_FLAGS )));
		playlist.setSongCount(cursor.getInt(cursor.getColumnIndex( PLAYLIST_SONG_COUNT )));
		playlist.setSongRemoteCount(cursor.getInt(cursor.getColumnIndex( PLAYLIST_REMOTE_SONG_COUNT )));

		return playlist;
	}
}
