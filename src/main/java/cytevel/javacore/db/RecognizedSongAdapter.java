/*
 * Stores the history of recognized songs in the recognized_songs table. insert adds a row and
 * returns what executeInsert gives; update rewrites all five text columns of the row named by the
 * song's id. select reads rows by a list of ids with an optional extra filter, and getCount counts
 * the rows that match a filter. Every method opens one statement and closes it in a finally block,
 * so its connection permit comes back even when the SQL throws.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.models.RecognizedSong;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The history of the songs recognized from recordings.
 */
public final class RecognizedSongAdapter
{
	/**
	 * Column names of recognized_songs; select reads each field by these names.
	 */
	public static final String RS_ID = "rs_id";
	public static final String RS_TITLE = "rs_title";
	public static final String RS_SERVER_ID = "rs_server_id";
	public static final String RS_ARTIST = "rs_artist";
	public static final String RS_ALBUM = "rs_album";
	public static final String RS_COVER_ART = "rs_cover_art";

	private JavaCore mJavaCore;

	protected RecognizedSongAdapter(JavaCore core) {
		mJavaCore = core;
	}
	//------------------------------------------------
	//INSERT
	//------------------------------------------------
	public int insert( RecognizedSong song ) throws SQLException
	{
		String sql = "INSERT INTO recognized_songs (rs_title,rs_server_id,rs_artist,rs_album,rs_cover_art) VALUES (?,?,?,?,?)";
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement(sql);
			// Values are bound in the order of the column list, and the song's name goes to
			// rs_title.
			return statement.executeInsert(new String[] { song.getName(), song.getServerId(), song.getArtistName(), song.getAlbumName(), song.getCoverArt() });
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
		}
	}
	//------------------------------------------------
	//UPDATE
	//------------------------------------------------
	public void update( RecognizedSong song ) throws SQLException
	{
		String sql = "UPDATE recognized_songs SET rs_title = ?, rs_server_id = ?, rs_artist = ?, rs_album = ?, rs_cover_art = ? WHERE rs_id = ?";
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement(sql);
			// All five columns are overwritten, so a field left null on the song clears its
			// column. The id is bound last and must be set, or toString throws.
			statement.execute(new String[] { song.getName(), song.getServerId(), song.getArtistName(), song.getAlbumName(), song.getCoverArt(), song.getId().toString() });
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
		}
	}
	//------------------------------------------------
	//SELECT BY IDS
	//------------------------------------------------
	/**
	 * Rows come back ordered by title, as the history lists them.
	 */
	public ArrayList<RecognizedSong> select( Collection<Integer> ids, String where ) throws SQLException
	{
		// The list gets one placeholder per id. For example, ids 4, 9 and 12 give rs_id IN (?,?,?)
		// with params 4, 9 and 12 in the collection's iteration order, so the values never enter
		// the SQL text.
		StringBuilder sql = new StringBuilder("SELECT * FROM recognized_songs WHERE rs_id IN (");
		String[] params = new String[ids.size()];
		int i = 0;

		for ( Integer id : ids ) {
			sql.append(i > 0 ? ",?" : "?");
			params[i++] = String.valueOf(id);
		}

		sql.append(") ");

		if ( where != null ) {
			// The filter is pasted into the SQL as text, not bound, and is ANDed with the id list;
			// it must be a valid expression on the columns of recognized_songs.
			sql.append( String.format("AND %s ", where) );
		}

		// Results follow rs_title, not the order of the ids passed in.
		sql.append("ORDER BY rs_title");

		ArrayList<RecognizedSong> result = new ArrayList<RecognizedSong>();
		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement( sql.toString() );
			cursor = statement.executeQuery(params);

			while ( cursor.moveToNext() ) {
				RecognizedSong song = new RecognizedSong();
				song.setId(cursor.getInt(cursor.getColumnIndex(RS_ID)));
				song.setName(cursor.getString(cursor.getColumnIndex(RS_TITLE)));
				song.setServerId(cursor.getString(cursor.getColumnIndex(RS_SERVER_ID)));
				song.setArtist(cursor.getString(cursor.getColumnIndex(RS_ARTIST)));
				song.setAlbum(cursor.getString(cursor.getColumnIndex(RS_ALBUM)));
				song.setCoverArt(cursor.getString(cursor.getColumnIndex(RS_COVER_ART)));
				result.add(song);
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

		return result;
	}
	//------------------------------------------------
	//GET COUNT
	//------------------------------------------------
	public int getCount( String where ) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) FROM recognized_songs ");

		// A null filter counts every row, and any other filter is pasted in as text. A plain
		// statement is enough because nothing is bound.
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
}
