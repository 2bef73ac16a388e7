/*
 * Maps Artist objects to rows of the artists table. Each method gets the connection from the
 * JavaCore instance, runs one statement and closes it in a finally block. Names are bound as
 * parameters, while ids and caller-supplied where text are formatted into the SQL. insertOrIgnore
 * returns the id of an existing artist with the same name instead of failing, and the bulk insert
 * and delete run inside a transaction that is committed or rolled back as a whole. AlbumAdapter
 * also calls fetchArtistFromCursor to read the artist columns of its joined rows.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.models.Artist;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class ArtistAdapter
{
	public static final String ARTIST_ID = "artist_id";
	public static final String ARTIST_NAME = "artist_name";
	public static final String ARTIST_SONG_COUNT = "artist_song_count";
	public static final String ARTIST_REMOTE_SONG_COUNT = "artist_remote_song_count";
	public static final String ARTIST_CONST_SONG_COUNT = "artist_const_song_count";
	
	/**
	 * Source of the connection for every call; the adapter holds no connection itself.
	 */
	private JavaCore mJavaCore;
	
	protected ArtistAdapter(JavaCore core) {
		mJavaCore = core;
	}
	//------------------------------------------------
	//INSERT
	//------------------------------------------------
	/**
	 * Insert artist object into database.
	 * @param artist - artist object for inserting.
	 * @throws SQLException - If exception occurs in inserting.
	 */
	public int insert( Artist artist ) throws SQLException 
	{
		// Plain insert; the returned int is the value executeInsert reports for the new row.
		String sql = "INSERT INTO artists (artist_name) VALUES (?)";
		IJavaCorePreparedStatement statement = null;
		
		try {
			statement = mJavaCore.getConnection().prepareStatement( sql );
			return statement.executeInsert(new String[] { artist.getName() });
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
		}
	}
	
	public int insertOrIgnore( Artist artist ) throws SQLException 
	{
		// OR IGNORE turns a conflicting insert into a no-op instead of an error, and the
		// negative-id check below detects that case.
		String sql = "INSERT OR IGNORE INTO artists (artist_name) VALUES (?) ";
		IJavaCorePreparedStatement statement = null;
		
		try {
			statement = mJavaCore.getConnection().prepareStatement( sql );
			int id = statement.executeInsert(new String[] { artist.getName() });
			// An artist already there is ignored by the insert; its id is read instead.
			if ( id < 0 ) {
				// Looks up the existing artist by the same name, relying on executeInsert to
				// report a negative id when nothing was inserted; only the first returned row is
				// read, so with several matching names the first id is used.
				IJavaCoreCursor cursor = mJavaCore.getDataBaseAdapter().executeStatement("SELECT artist_id FROM artists WHERE artist_name = ?", new String[] { artist.getName() });
				cursor.moveToNext();
				id = cursor.getInt(0);
				cursor.close();
			}
			return id;
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
		}
	}
	//------------------------------------------------
	//INSERT ALL
	//------------------------------------------------
	public ArrayList<Integer> insertAll( Collection<Artist> artists ) throws SQLException
	{
		// Prepared once and executed for each artist in one transaction; keys come back in the
		// collection's iteration order, and an empty collection yields an empty list.
		String sql = "INSERT INTO artists (artist_name) VALUES (?) ";
		ArrayList<Integer> generatedKeys = new ArrayList<Integer>();
		
		IJavaCorePreparedStatement statement = null;

		try {
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql);
		
			for ( Artist data : artists ) {
				generatedKeys.add( statement.executeInsert(new String[] { data.getName() }) );
			}

			mJavaCore.getConnection().commit();
		}
		catch ( SQLException e )
		{
			// A failed rollback replaces the original exception with one carrying both messages;
			// otherwise the original is rethrown after rolling back.
			try {
				mJavaCore.getConnection().rollback();
			}
			catch ( SQLException ee ) {
				throw new SQLException("transaction error: " + e.getMessage() + " rollback error : " + ee.getMessage());
			}
			throw e;
		}	
		finally {
			// Ends the transaction whether commit or rollback ran, before the statement is closed.
			mJavaCore.getConnection().endTransaction();

			if ( statement != null ) {
				statement.close();
			}
		}
		
		return generatedKeys;
	}
	//------------------------------------------------
	//UPDATE 
	//------------------------------------------------
	/**
	 * Update artist object in database.
	 * @param artist - artist object for updating.
	 * @throws SQLException - If exception occurs in updating.
	 */
	public void update( Artist artist ) throws SQLException
	{
		// Only artist_name changes; the id is formatted into the SQL with %d and the name is
		// bound.
		String sql = String.format("UPDATE artists SET artist_name = ? WHERE artist_id = %d",artist.getId());
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement( sql );
			statement.execute(new String[] { artist.getName() });
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
		}
	}
	//------------------------------------------------
	//SELECT
	//------------------------------------------------
	/**
	 * Select artist objects from database.
	 * @param where - expression for filtering.
	 * @param minIndex - offset of the first row in the query.
	 * @param maxCount - maximum count of records in query.
	 * @throws SQLException - If exception occurs in selecting.
	 */
	public ArrayList<Artist> select( String where, int minIndex, int maxCount ) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM artists ");
		
		if ( where != null )
			sql.append( String.format("WHERE %s ",where) );
		
		// Rows are sorted by name before the LIMIT and OFFSET are applied, so each page is a slice
		// of that ordering.
		sql.append( String.format(" ORDER BY %s ",ARTIST_NAME) );
		
		// minIndex 0 with maxCount -1 adds no clause; minIndex is a row offset, e.g. minIndex 50
		// and maxCount 25 give LIMIT 25 OFFSET 50.
		if ( minIndex != 0 || maxCount != -1 ) {
			sql.append( String.format("LIMIT %d OFFSET %d ",maxCount,minIndex) );
		}

		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;
		
		try {
			statement = mJavaCore.getConnection().prepareStatement( sql.toString() );
			cursor = statement.executeQuery(null);
			return fetchArtistsFromCursor(cursor);
		}
		finally {
			if ( cursor != null ) {
				cursor.close();
			}
			if ( statement != null ) {
				statement.close();
			}
		}
	}
	
	public ArrayList<Artist> select( Collection<Integer> artistIds, String where ) throws SQLException
	{
		// Builds artist_id IN (1,4,8) plus an optional AND <where>, then calls the paged select
		// with no limit; an empty collection yields artist_id IN ().
		Iterator<Integer> iterator = artistIds.iterator();
		StringBuilder sb = new StringBuilder("artist_id IN ");

		sb.append('(');
		
		while ( iterator.hasNext() ) {
			sb.append( iterator.next() );
			if ( iterator.hasNext() )
				sb.append(',');
		}
		
		sb.append(')');
		
		if ( where != null )
		{
			sb.append(" AND ");
			sb.append(where);
		}
		
		return select( sb.toString(),0,-1 );
	}
	//------------------------------------------------
	//GET COUNT
	//------------------------------------------------
	public int getCount( String where ) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT(*) FROM artists ");
		
		// A null where counts every artist row.
		if ( where != null )
			sql.append( String.format("WHERE %s", where ) );
		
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
	 * Delete artist object from database.
	 * @param artist - artist object for deleting.
	 * @param where - expression for filtering, used when artist is null.
	 * @throws SQLException - If exception occurs in deleting.
	 */
	public void delete( Artist artist, String where ) throws SQLException
	{
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM artists ");
		
		// A non-null artist wins over where; with both null, no WHERE is added and every artist
		// row is deleted. Unlike the album delete, this runs through a plain statement rather than
		// a prepared one.
		if ( artist != null ) {
			sql.append( String.format("WHERE artist_id = %s", artist.getId() ) );
		}
		else if ( where != null ) {
			sql.append( String.format("WHERE %s", where ) );
		}
		
		IJavaCoreStatement statement = null;
		
		try {
			statement = mJavaCore.getConnection().createStatement();
			statement.execute(sql.toString());
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
		}
	}
	//------------------------------------------------
	//DELETE ALL
	//------------------------------------------------
	/**
	 * Delete list of artists objects from database.
	 * @param artists - artist objects for deleting.
	 * @throws SQLException - If exception occurs in deleting.
	 */
	public void deleteAll( Collection<Artist> artists ) throws SQLException
	{
		// Each id is bound as a string to the same prepared delete; all deletions commit together
		// or are rolled back on the first SQLException.
		String sql = "DELETE FROM artists WHERE artist_id = ?";		
		IJavaCorePreparedStatement statement = null;
		
		try {
			mJavaCore.getConnection().beginTransaction();

			statement = mJavaCore.getConnection().prepareStatement(sql);
			
			for ( Artist artist : artists )
				statement.execute(new String[] { artist.getId().toString() });
			
			mJavaCore.getConnection().commit();
		}
		catch ( SQLException e )
		{
			try {
				mJavaCore.getConnection().rollback();
			}
			catch ( SQLException ee ) {
				throw new SQLException("transaction error: " + e.getMessage() + " rollback error : " + ee.getMessage());
			}
			throw e;
		}	
		finally {
			mJavaCore.getConnection().endTransaction();
			if ( statement != null ) {
				statement.close();
			}
		}
	}	
	//------------------------------------------------
	//Utils
	//------------------------------------------------
	private static ArrayList<Artist> fetchArtistsFromCursor( IJavaCoreCursor cursor ) throws SQLException {
		// Produces one Artist per cursor row, in cursor order, with no de-duplication.
		ArrayList<Artist> result = new ArrayList<Artist>();
		
		while ( cursor.moveToNext() ) {
			result.add( fetchArtistFromCursor(cursor) );
		}
		
		return result;
	}
	/**
	 * Fetch artist-object from db-cursor
	 * @param cursor for obtain data fields
	 * @return artist-object
	 * @throws SQLException 
	 */
	protected static Artist fetchArtistFromCursor( IJavaCoreCursor cursor ) throws SQLException {
		// Column positions are looked up by name, so the cursor can come from any query that
		// returns these column names, such as the joined album select. A null name becomes the
		// placeholder Unknown.
		int idIndex = cursor.getColumnIndex( ARTIST_ID );
		int titleIndex = cursor.getColumnIndex( ARTIST_NAME );
		String name = cursor.getString( titleIndex );
		Artist artist = new Artist(cursor.getInt( idIndex ),name != null ? name : "Unknown");
		
		artist.setSongsCount(cursor.getInt(cursor.getColumnIndex( ARTIST_SONG_COUNT )));
		artist.setSongRemoteCount(cursor.getInt(cursor.getColumnIndex( ARTIST_REMOTE_SONG_COUNT )));
		
		return artist;
	}

}
