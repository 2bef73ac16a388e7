/*
 * Maps Album objects to rows of the albums table and back. Each public method gets the connection
 * from the JavaCore instance, prepares one statement, runs it and closes it in a finally block.
 * Names, additional info and album artist are bound as parameters, while ids and caller-supplied
 * where text are formatted into the SQL string. The bulk methods wrap their loop in
 * beginTransaction and commit, roll back on failure and then call endTransaction. Selects join
 * each album to its songs, artists and artworks, and fetchAlbumsFromCursor folds the resulting
 * one-row-per-song cursor back into one Album per id.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Artwork;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class AlbumAdapter
{
	/**
	 * Column names looked up in result cursors by the fetch methods; several also appear literally
	 * in the SQL strings below, so renaming a column means changing both places.
	 */
	public static final String ALBUM_ID = "album_id";
	public static final String ALBUM_NAME = "album_name";
	public static final String ALBUM_YEAR = "album_year";
	public static final String ALBUM_DISC_COUNT = "album_disc_count";
	public static final String ALBUM_TRACK_COUNT = "album_track_count";
	public static final String ALBUM_INTERNAL_INFO = "album_internal_info";
	public static final String ALBUM_ARTIST_NAME = "album_artist_name";
	public static final String ALBUM_SONG_COUNT = "album_song_count";
	public static final String ALBUM_REMOTE_SONG_COUNT = "album_remote_song_count";
	public static final String ALBUM_CONST_SONG_COUNT = "album_const_song_count";
	
	/**
	 * Source of the database connection for every call; the adapter opens no connection of its
	 * own.
	 */
	private JavaCore mJavaCore;

	protected AlbumAdapter(JavaCore core) {
		mJavaCore = core;
	}
	//------------------------------------------------
	//INSERT
	//------------------------------------------------
	public int insert( Album data ) throws SQLException 
	{
		// Binds name, additional info and album artist in that order, matching the column list;
		// the returned int is what executeInsert reports for the new row, the same value insertAll
		// collects as a key.
		String sql = "INSERT INTO albums (album_name,album_internal_info,album_artist_name) VALUES (?,?,?)";
		IJavaCorePreparedStatement statement = null;
		
		try {
			statement = mJavaCore.getConnection().prepareStatement(sql);
			
			return statement.executeInsert(new String[] { data.getName(), data.getAdditional(), data.getAlbumArtist() });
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
	public ArrayList<Integer> insertAll( Collection<Album> data ) throws SQLException
	{
		// Uses the same SQL as the single insert, but prepares it once and executes it per album
		// inside one transaction, so either all rows are committed or, on any SQLException, none
		// are.
		String sql = "INSERT INTO albums (album_name,album_internal_info,album_artist_name) VALUES (?,?,?)";		
		ArrayList<Integer> generatedKeys = new ArrayList<Integer>();		
		IJavaCorePreparedStatement statement = null;
		
		try {
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql);
			
			for ( Album album : data )
			{
				// Keys are appended in the collection's iteration order, so the i-th key belongs
				// to the i-th album iterated; an empty collection commits an empty transaction and
				// returns an empty list.
				generatedKeys.add( statement.executeInsert(new String[] {album.getName(), album.getAdditional(), album.getAlbumArtist() }) );
			}
			
			mJavaCore.getConnection().commit();
		}
		catch ( SQLException e )
		{
			// If rollback itself fails, a new exception carrying both messages is thrown in place
			// of the original; otherwise the original exception is rethrown after the rollback.
			try {
				mJavaCore.getConnection().rollback();
			}
			catch ( SQLException ee ) {
				throw new SQLException("transaction error: " + e.getMessage() + " rollback error : " + ee.getMessage());
			}
			throw e;
		}	
		finally {
			// Runs on success and failure alike, after commit or rollback, so the connection
			// leaves transaction mode before the statement is closed.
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
	public void update( Album album ) throws SQLException 
	{
		// The id is formatted into the SQL with %d while name and additional info are bound;
		// album_artist_name is left unchanged by this update.
		String sql = String.format("UPDATE albums SET album_name = ?, album_internal_info = ? WHERE album_id = %d ", album.getId() );
		IJavaCorePreparedStatement statement = null;
		
		try {
			statement = mJavaCore.getConnection().prepareStatement(sql);
			statement.execute(new String[] { album.getName() ,album.getAdditional() });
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
	public ArrayList<Album> select( String where, int page, int count ) throws SQLException 
	{
        // The inner query chooses which albums appear and applies paging to albums rather than to
        // the joined song rows, so LIMIT counts albums.
        StringBuilder innerSql = new StringBuilder("SELECT * FROM albums ");

        if ( where != null ) {
        	innerSql.append( String.format("WHERE %s ",where) );
        }
      
        innerSql.append("ORDER BY album_name ");

        // Page 0 with count -1 adds no LIMIT clause; page is used directly as a row offset, e.g.
        // page 40 and count 20 give LIMIT 20 OFFSET 40. A nonzero page with count -1 gives LIMIT
        // -1 OFFSET page.
        if ( page != 0 || count != -1 )
        	innerSql.append( String.format("LIMIT %d OFFSET %d ", count,page) );
        
        // Produces one row per song of each selected album. The INNER JOINs drop albums without
        // songs and songs without a matching artist, while the LEFT JOIN keeps songs without
        // artwork, with null artwork columns. Ordering by name and then album_id keeps each
        // album's rows adjacent, which fetchAlbumsFromCursor needs in order to group them.
        String sql = String.format("SELECT a.*, artists.*, artworks.* FROM artists INNER JOIN songs ON artist_id = song_artist_id INNER JOIN (%s) a ON album_id = song_album_id LEFT JOIN artworks ON song_artwork_id = artwork_id ORDER BY a.album_name, album_id",innerSql);

        IJavaCoreCursor cursor = null;
        IJavaCorePreparedStatement statement = null;
        
        try {
            statement = mJavaCore.getConnection().prepareStatement( sql );
            // Null means there are no parameters to bind; all values are already in the SQL text.
            cursor = statement.executeQuery(null);
            return fetchAlbumsFromCursor(cursor);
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
	//SELECT BY IDS
	//------------------------------------------------
	public ArrayList<Album> select( Collection<Integer> albumIds , String where ) throws SQLException 
	{
		// Builds a where clause such as album_id IN (3,7,9) AND <where>, then reuses the paged
		// select with no limit. An empty collection yields album_id IN ().
		Iterator<Integer> iterator = albumIds.iterator();
		StringBuilder sb = new StringBuilder("album_id IN ");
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
		// A null where counts every row of albums; this count does not join songs, so it includes
		// albums that select leaves out for having no songs.
		StringBuilder sql = new StringBuilder(); 
		sql.append("SELECT COUNT(*) FROM albums ");
		
		if ( where != null )
			sql.append( String.format("WHERE %s",where) );
		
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
	public void delete( Album album, String where ) throws SQLException 
	{
		// A non-null album takes priority and where is ignored; when both are null no WHERE is
		// appended and every row of albums is deleted.
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM albums ");
		
		if ( album != null ) {
			sql.append( String.format("WHERE album_id = %d", album.getId() ) );
		}
		else if ( where != null ) {
			sql.append( String.format("WHERE %s", where ) );
		}
		
		IJavaCorePreparedStatement statement = null;
		
		try {		
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			statement.execute(null);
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
	public void deleteAll( Collection<Album> data ) throws SQLException
	{
		// Same transaction pattern as insertAll: one prepared delete runs per album id, and all of
		// them are committed together or rolled back on the first SQLException.
		String sql = "DELETE FROM albums WHERE album_id = ?";		
		IJavaCorePreparedStatement statement = null;
		
		try {
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql);
			
			for ( Album album : data )
				statement.execute(new String[] { album.getId().toString() });
			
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
	private static ArrayList<Album> fetchAlbumsFromCursor( IJavaCoreCursor cursor ) throws SQLException {
		// Consecutive rows with the same album_id add their artist to a set and their artwork to a
		// usage count; a new id finishes the previous album and starts the next. Grouping works
		// only because select orders rows by album.
		ArrayList<Album> result = new ArrayList<Album>();
		Album cur_album = null;
		// -1 means no album has been started yet, so the first row creates one.
		int cur_id = -1;

		// Artists are de-duplicated by the set using Artist equality; artworks map to the number
		// of songs that use each one.
		HashSet<Artist> artists = new HashSet<Artist>();
		HashMap<Artwork,Integer> artworks = new HashMap<Artwork,Integer>();
		
		while ( cursor.moveToNext() )
		{
			int id = cursor.getInt(cursor.getColumnIndex(ALBUM_ID));
			String title = cursor.getString(cursor.getColumnIndex(ALBUM_NAME));
			String additional = cursor.getString(cursor.getColumnIndex(ALBUM_INTERNAL_INFO));
			// Artist and artwork columns are read from every row because they can differ per song
			// within one album.
			Artist artist = ArtistAdapter.fetchArtistFromCursor(cursor);
			int songCount = cursor.getInt(cursor.getColumnIndex(ALBUM_SONG_COUNT));
			String album_artist = cursor.getString(cursor.getColumnIndex(ALBUM_ARTIST_NAME));
			Artwork artwork = ArtworkAdapter.fetchArtworkFromCursor(cursor);

			if ( cur_id != -1 )
			{
				if ( cur_id == id ) {
					artists.add(artist);
				
					//if artwork exists then increase count of images
					if ( artwork != null ) {
						Integer cnt = artworks.get(artwork);
						artworks.put(artwork, cnt==null?1:cnt+1);
					}
					
					continue;
				}
			}

			//create album if it does not exists
			cur_id = id;
			
			// Finishes the previous album before starting the new one: it copies the collected
			// artists, picks the artwork, then clears both collections for the next album.
			if ( cur_album != null )
			{				
				cur_album.setArtist(new ArrayList<Artist>(artists));

				//select most commonly used artwork
				int max = 0;

				// Picks the artwork with the highest count. Because the test is a strict >, the
				// first maximum met in HashMap iteration order wins among ties. For counts {A:3,
				// B:1} the album gets A; with no artwork rows, setArtwork is never called.
				for ( Map.Entry<Artwork,Integer> entry : artworks.entrySet() ) {
					if ( entry.getValue() > max ) {
						max = entry.getValue();
						cur_album.setArtwork( entry.getKey() );
					}
				}
				
				artists.clear();
				artworks.clear();
				
				result.add( cur_album );
			}
			
			// The song count comes from the album's own row; this row's artist and artwork are
			// recorded below so the first song is counted as well.
			cur_album = new Album(id,title);
			cur_album.setAdditional(additional);
			cur_album.setAlbumArtist(album_artist);
			cur_album.setSongCount(songCount);

			artists.add(artist);
			
			//if artwork exists then increase count of images
			if ( artwork != null ) {
				Integer cnt = artworks.get(artwork);
				artworks.put(artwork, cnt==null?1:cnt+1);
			}
			
		}
		
		// The loop ends without meeting a new id for the last album, so that album is finished
		// here with the same steps; an empty cursor leaves cur_album null and returns an empty
		// list.
		if ( cur_album != null )
		{
			int max = 0;
			
			for ( Map.Entry<Artwork,Integer> entry : artworks.entrySet() ) {
				if ( entry.getValue() > max ) {
					max = entry.getValue();
					cur_album.setArtwork( entry.getKey() );
				}
			}
			
			//add earlier created album
			cur_album.setArtist(new ArrayList<Artist>(artists));
			result.add( cur_album );
		}
		
		return result;
	}
	
	/**
	 * Fetch album-object from db-cursor
	 * @param cursor for obtain data fields
	 * @return album-object
	 * @throws SQLException 
	 */
	protected static Album fetchAlbumFromCursor( IJavaCoreCursor cursor ) throws SQLException {
		// Reads a single row with no grouping. Unlike the grouping fetch, it also reads the remote
		// song count and uses a placeholder title when album_name is null.
		Integer id = cursor.getInt( cursor.getColumnIndex( ALBUM_ID ) );
		String title = cursor.getString( cursor.getColumnIndex( ALBUM_NAME ) ); 
		String additional = cursor.getString( cursor.getColumnIndex( ALBUM_INTERNAL_INFO ) );
		Album album = new Album(id, title != null ? title : "Uknown");
		
		album.setAdditional(additional);
		album.setAlbumArtist(cursor.getString(cursor.getColumnIndex( ALBUM_ARTIST_NAME )));
		album.setSongCount(cursor.getInt(cursor.getColumnIndex( ALBUM_SONG_COUNT )));
		album.setRemoteSongCount(cursor.getInt(cursor.getColumnIndex( ALBUM_REMOTE_SONG_COUNT )));
		
		return album;
	}
	
}
