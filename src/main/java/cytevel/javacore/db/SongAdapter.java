/*
 * Maps Song objects to rows of the songs table and back, going through the connection that
 * JavaCore hands out on every call. Writes build SQL from the column-name constants, pass every
 * value as a string to a prepared statement, and close the statement in a finally block. Batch
 * writes run inside beginTransaction and commit, roll back on SQLException, and always call
 * endTransaction. Reads join songs with artists, albums and artworks, and fetchSongsFromCursor
 * rebuilds Songs whose equal albums share one growing artist set. Caller-supplied where and sort
 * strings are pasted into the SQL as raw text, so they must be valid SQL fragments over these
 * column names.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Artwork;
import cytevel.javacore.models.Song;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds no state but the JavaCore reference, so every method fetches a fresh connection from it
 * and nothing is cached between calls.
 */
public final class SongAdapter {

	private JavaCore mJavaCore = null;
	
	/**
	 * Protected on a final class, so only code in this package can create an adapter, and it must
	 * pass the JavaCore whose connection all queries use.
	 */
	protected SongAdapter(JavaCore javaCore) {
		mJavaCore = javaCore;
	}
	
	/**
	 * These names are used both to write SQL and to look columns up by name in cursors, so
	 * changing one changes both the queries and the row mapping.
	 */
	public static final String SONG_ID = "song_id";
	public static final String SONG_TITLE = "song_title";
	public static final String SONG_ALBUM_ID = "song_album_id";
	public static final String SONG_ARTIST_ID = "song_artist_id";
	public static final String SONG_ARTWORK_ID = "song_artwork_id";
	public static final String SONG_DURATION = "song_duration";
	public static final String SONG_FILE_NAME = "song_filename";
	public static final String SONG_SERVER_ID = "song_server_id";
	public static final String SONG_TRACK_NO = "song_track";
	public static final String SONG_YEAR = "song_year";
	public static final String SONG_GENRE = "song_genre";
	public static final String SONG_COPYRIGHT = "song_copyright";
	public static final String SONG_DISC_NUMBER = "song_disc_number";
	public static final String SONG_FILE_SIZE = "song_filesize";
	public static final String SONG_CONTENT_HASH = "song_content_hash";
	public static final String SONG_INSERTION_DATE = "song_insertion_date";
	public static final String SONG_TAG_STATE = "song_tag_state";
	public static final String SONG_UPLOAD_ID = "song_upload_id";
	public static final String SONG_LAST_MODIFY_DATE = "song_last_modify_date";
	public static final String SONG_SP_ID = "song_sp_id";
	
	/**
	 * Only MODE_SERVERID is tested in updateServerIds; MODE_UPLOADID and any other value select
	 * the upload id column.
	 */
	public static final int MODE_SERVERID = 1;
	public static final int MODE_UPLOADID = 2;
	/**
	 * Bit OR-ed into objflags_flags by markDownloaded, so other bits already in that column are
	 * kept.
	 */
	static final public int FLAG_SONG_IN_CACHE   = 0x01;
	
	/**
	 * Returns whatever int executeInsert yields for the one row. Unlike the batch insert, this
	 * column list has no artwork id, so a Song's artwork is not written here.
	 */
	public int insert(final Song song)  throws SQLException{	
		StringBuilder sql = new StringBuilder();
	    sql.append(String.format("INSERT INTO songs (%s,%s,%s,%s,%s,%s,%s,%s)", 
	    		SONG_TITLE,
	    		SONG_FILE_NAME,
	    		SONG_ALBUM_ID,
	    		SONG_ARTIST_ID,
	    		SONG_DURATION,
	    		SONG_TRACK_NO,
	    		SONG_FILE_SIZE,
	    		SONG_INSERTION_DATE
	    		)
	    );
	    sql.append(" values (?,?,?,?,?,?,?,?)");
	    IJavaCorePreparedStatement statement = null;
	    try{
	    	statement = mJavaCore.getConnection().prepareStatement(sql.toString());
	    	// Values bind to the placeholders by position and must follow the column list above.
	    	// Album, artist, duration and file size are dereferenced and must be non-null; a null
	    	// track number binds as NULL. The insertion date is Unix seconds, for example 12345678
	    	// ms becomes 12345.
	    	return statement.executeInsert(new String[]{
	    			song.getName(),
	    			song.getFileName(),	    		    
	    			String.valueOf(song.getAlbum().getId()),
	    			String.valueOf(song.getArtist().getId()),
	    			song.getDuration().toString(),
	    			song.getTrackNo() != null ? song.getTrackNo().toString() : null ,
	    			song.getFileSize().toString(),
	    			String.valueOf(System.currentTimeMillis()/1000)
	    			}
	    	);
		}
	    finally {
	    	if(statement != null) {
	    		statement.close();
	    	}
		}
	    
	}
	/**
	 * Inserts every song in one transaction and returns the executeInsert results in the
	 * collection's iteration order; on an SQLException no partial list is returned and the
	 * transaction is rolled back.
	 */
	public ArrayList<Integer> insert(final Collection<Song> songs)  throws SQLException{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		StringBuilder sql = new StringBuilder();
	    sql.append(String.format("INSERT INTO songs (%s,%s,%s,%s,%s,%s,%s,%s,%s)",
	    		SONG_TITLE,
	    		SONG_FILE_NAME,
	    		SONG_ALBUM_ID,
	    		SONG_ARTIST_ID,
	    		SONG_ARTWORK_ID,
	    		SONG_DURATION,
	    		SONG_TRACK_NO,
	    		SONG_FILE_SIZE,
	    		SONG_INSERTION_DATE
	    		)
	    );
	    sql.append(" values (?,?,?,?,?,?,?,?,?)");
	    IJavaCorePreparedStatement statement = null;
	    try{
	    	// The transaction is opened before preparing, so the same statement is reused for
	    	// every row inside it.
	    	mJavaCore.getConnection().beginTransaction();
	    	statement = mJavaCore.getConnection().prepareStatement(sql.toString());
	    	for(Song song : songs) {
	    		ids.add(
	    				statement.executeInsert(new String[]{
	    						song.getName(),
	    						song.getFileName(),
	    						String.valueOf(song.getAlbum().getId()),
	    						String.valueOf(song.getArtist().getId()),
	    						song.getArtwork() != null ? song.getArtwork().getId().toString() : null,
	    						song.getDuration().toString(),
	    						song.getTrackNo() != null ? song.getTrackNo().toString() : null ,
	    						song.getFileSize().toString(),
	    						String.valueOf(System.currentTimeMillis()/1000)
	    						}
	    				)
	    				);
	    	}
	    	mJavaCore.getConnection().commit();
	    	return ids;
		}
	    catch(SQLException e){
	    	// When the rollback itself fails, both messages are folded into one new SQLException,
	    	// which replaces the original exception.
	    	try {
	    		mJavaCore.getConnection().rollback();
	    	}
	    	catch(SQLException ee) {
	    		throw new SQLException("transaction error: " + e.getMessage() +
	    				" rollback error : " + ee.getMessage());
	    	}
	    	throw e;
	    }
	    finally {
	    	// Runs on success and on failure. An exception that is not an SQLException, such as a
	    	// NullPointerException from a song without an album, skips the rollback and comes
	    	// straight here.
	    	mJavaCore.getConnection().endTransaction();
	    	if(statement != null) {
	    		statement.close();
	    	}
		}
	}
	/**
	 * Rewrites ten columns of the row whose id is spliced into the WHERE clause with %d. Track
	 * number, file size and insertion date are left untouched.
	 */
	public void update(final Song song) throws SQLException {
		StringBuilder sql = new StringBuilder();
	    sql.append(String.format("UPDATE songs SET %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ? WHERE %s = %d ",
	    		SONG_TITLE,
	    		SONG_FILE_NAME,
	    		SONG_ALBUM_ID,
	    		SONG_ARTIST_ID,
	    		SONG_ARTWORK_ID,
	    		SONG_DURATION,
	    		SONG_SERVER_ID,
	    		SONG_UPLOAD_ID,
	    		SONG_CONTENT_HASH,
	    		SONG_SP_ID,
	    		SONG_ID,
	    		song.getId()
	    		)
	    );
		IJavaCorePreparedStatement statement = null;
		try {
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			// The ten values match the ten SET placeholders in order. Artwork, hash and sync point
			// are null-checked and become NULL, while server and upload ids are passed through as
			// they are.
			statement.execute(new String[]{
					song.getName(),
					song.getFileName(),
					String.valueOf(song.getAlbum().getId()),
					String.valueOf(song.getArtist().getId()),
					song.getArtwork() != null ? song.getArtwork().getId().toString() : null,
					song.getDuration().toString(),
					song.getServerId(),
					song.getUploadId(),
					song.getHash()!=null ? song.getHash().toString() : null,
					song.getSyncPoint()!=null ? song.getSyncPoint().toString() : null
       		}
			);
		}
		finally {
			if(statement != null) {
				statement.close();
			}
		}
	}
	/**
	 * Same ten columns as the single update, but the id is bound as an eleventh placeholder so one
	 * prepared statement serves every song. All updates commit together or are rolled back
	 * together.
	 */
	public void update(final Collection<Song> songs) throws SQLException {
		StringBuilder sql = new StringBuilder();
	    sql.append(String.format("UPDATE songs SET %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ? WHERE %s = ? ",
	    		SONG_TITLE,
	    		SONG_FILE_NAME,
	    		SONG_ALBUM_ID,
	    		SONG_ARTIST_ID,
	    		SONG_ARTWORK_ID,
	    		SONG_DURATION,
	    		SONG_SERVER_ID,
	    		SONG_UPLOAD_ID,
	    		SONG_CONTENT_HASH,
	    		SONG_SP_ID,
	    		SONG_ID
	    		)
	    );
		IJavaCorePreparedStatement statement = null;
		try {
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			for(Song song : songs) {
				statement.execute(new String[]{
						song.getName(),
						song.getFileName(),
						String.valueOf(song.getAlbum().getId()),
						String.valueOf(song.getArtist().getId()),
						song.getArtwork() != null ? song.getArtwork().getId().toString() : null,
						song.getDuration().toString(),
						song.getServerId(),
						song.getUploadId(),
						song.getHash()!=null ? song.getHash().toString() : null,
						song.getSyncPoint()!=null ? song.getSyncPoint().toString() : null,
						song.getId().toString()
						}
				);
			}
			mJavaCore.getConnection().commit();
		}
		catch(SQLException e) {
			try {
				mJavaCore.getConnection().rollback();
			}
			catch(SQLException ee) {
				throw new SQLException("transaction error: " + e.getMessage() +
						" rollback error : " + ee.getMessage());
			}
			throw e;
		}
		finally {
			mJavaCore.getConnection().endTransaction();
			if(statement != null) {
				statement.close();
			}
		}
	}
	/**
	 * Builds one assignment per column, for example col {"a","b"} gives "UPDATE songs SET a = ? ,b
	 * = ? WHERE x". values must have at least col.length entries, because values[i] is read in the
	 * loop. A null where updates every row.
	 */
	public void update(final String[] col, final String[] values, final String where) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE songs SET ");
		int len = col.length;
		for(int i = 0; i < len; i++) {
			// values[i] has no matching format specifier, so it is ignored here; the values are
			// bound only when the statement executes below.
			sql.append(String.format("%s = ? ", col[i], values[i]));
			if(i < len - 1) {
				sql.append(",");
			}
		}
		if(where != null) {
			sql.append(String.format("WHERE %s", where));
		}
		IJavaCorePreparedStatement statement = null;
		try {
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			statement.execute(values);
		}
		finally {
			if(statement != null) {
				statement.close();
			}
		}
	}
	
	/**
	 * Points every song whose server id is in the list at the same artwork, with one execute per
	 * id inside a single transaction. A server id that matches no row changes nothing, and
	 * artwork.getId() must be non-null.
	 */
	public void updateArtworks(final ArrayList<String> serverIds, final Artwork artwork) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append(String.format("UPDATE songs SET %s = ? WHERE %s = ?",
					SONG_ARTWORK_ID,
					SONG_SERVER_ID
				)
		);
		IJavaCorePreparedStatement statement = null;
		try {
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			for(String serverId : serverIds) {
				statement.execute(new String[]{artwork.getId().toString(), serverId});
			}
			mJavaCore.getConnection().commit();
		}
		catch(SQLException e) {
			try {
				mJavaCore.getConnection().rollback();
			}
			catch(SQLException ee) {
				throw new SQLException("transaction error: " + e.getMessage() +
						" rollback error : " + ee.getMessage());
			}
			throw e;
		}
		finally {
			mJavaCore.getConnection().endTransaction();
			if(statement != null) {
				statement.close();
			}
		}
	}
	
	/**
	 * Each map key is a song id and each value is the new id text for that song. The mode picks
	 * which column is written, so one call cannot set both columns.
	 */
	public void updateServerIds(final Map<Integer, String> songs, final int mode) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append(String.format("UPDATE songs SET %s = ? WHERE %s = ?",
					mode == MODE_SERVERID ? SONG_SERVER_ID : SONG_UPLOAD_ID,
					SONG_ID
				)
		);
		IJavaCorePreparedStatement statement = null;
		try {
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			for(Map.Entry<Integer, String> entry : songs.entrySet()) {
				statement.execute(new String[]{entry.getValue(), entry.getKey().toString()});
			}
			mJavaCore.getConnection().commit();
		}
		catch(SQLException e) {
			try {
				mJavaCore.getConnection().rollback();
			}
			catch(SQLException ee) {
				throw new SQLException("transaction error: " + e.getMessage() +
						" rollback error : " + ee.getMessage());
			}
			throw e;
		}
		finally {
			mJavaCore.getConnection().endTransaction();
			if(statement != null) {
				statement.close();
			}
		}
	}
	
	/**
	 * Takes a window of the generator's song ids. For example, with 25 ids, offset 20 and
	 * count 10, the window holds ids 20 to 24. offset must not exceed the list size, or
	 * subList throws. The result comes back ordered by song id, not in generator order.
	 */
	public ArrayList<Song> selectSongsInMood(final int offset, final int count) throws SQLException {
		// The cast throws a ClassCastException if the factory returns any other generator type.
		final CytevelGenerator gen = (CytevelGenerator) SongGeneratorFactory.newInstinctiveGenerator();
		final ArrayList<Integer> allSongs = gen.getAllSongs();
		return select(allSongs.subList(offset, Math.min(allSongs.size(), offset + count)), null);
	}
	
	/**
	 * Reads page after page of size pageSize and stops at the first empty page. With pageSize 0 the first
	 * page is empty, so nothing is returned.
	 */
	public ArrayList<Song> select(final String where, int pageSize) throws SQLException {
		ArrayList<Song> songs = new ArrayList<Song>();
		// curr advances by the rows actually returned, so pages stay contiguous. For example,
		// pageSize 50 and 120 matching rows run at offsets 0, 50 and 100, get 50, 50 and 20 rows,
		// and the fourth query at offset 120 is empty and ends the loop.
		for(int curr = 0;;) {
			ArrayList<Song> page = this.select(where, curr, pageSize);
			if(!page.isEmpty()) {
				curr += page.size();
				songs.addAll(page);
			}
			else {
				break;
			}
		}
		return songs;
	}
	
	/**
	 * Returns only the ids, in the given sort order or in the order the database returns them when
	 * sort is null.
	 */
	public ArrayList<Integer> fetchIds(final String where, final String sort) throws SQLException {
		
		StringBuilder sql = new StringBuilder();		
	    sql.append(String.format("SELECT %s FROM songs", SONG_ID));
	    
	    if(where != null) {
	    	sql.append(String.format(" WHERE %s ", where));
	    }	    
	    if(sort != null) {
	    	sql.append(String.format(" ORDER BY %s ", sort));
	    }
	    ArrayList<Integer> ids = new ArrayList<Integer>();
	    IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;
	    try {
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			// Null is passed because the SQL has no placeholders; where and sort are already part
			// of the text.
			cursor = statement.executeQuery(null);
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(cursor.getColumnIndex(SONG_ID)));
			}
	    }
	    finally {
	    	if(statement != null) {
		    	statement.close();
	    	}
	    	if(cursor != null) {
		    	cursor.close();
	    	}
	    }
		return ids;
	}
	
	/**
	 * Turns the ids into a literal list, for example [3,7,9] with add_where "x" gives "song_id IN
	 * (3,7,9) AND x". Offset 0 with limit -1 adds no LIMIT clause, and rows come back ordered by
	 * id, not in the collection's order.
	 */
	public ArrayList<Song> select(final Collection<Integer> ids, final String add_where) throws SQLException {
		Iterator<Integer> iterator = ids.iterator();
		StringBuilder sb = new StringBuilder(SONG_ID + " IN ");
		sb.append('(');
		while (iterator.hasNext()) {
			sb.append(iterator.next());
			if (iterator.hasNext()) {
				sb.append(',');
			}
		}
		sb.append(')');
		if(add_where != null) {
			sb.append(" AND ");
			sb.append(add_where);
		}
		return select(sb.toString(), 0, -1, SONG_ID);
	}
	
	/**
	 * Defaults the sort to song title.
	 */
	public ArrayList<Song> select(final String where, final int offset, final int limit) throws SQLException {
		return select(where, offset, limit, SONG_TITLE);
	}
	
	/**
	 * Takes the first row of the title-sorted matches, or null when nothing matches.
	 */
	public Song selectSingleSong(final String where) throws SQLException {
		ArrayList<Song> songs = select(where, 0, 1);
		return songs.size() > 0 ? songs.get(0) : null;
	}
	
	/**
	 * Artists are inner-joined to songs and albums, so a song whose artist or album row is missing
	 * is dropped. Artworks are left-joined, so songs without artwork are still returned, with
	 * empty artwork columns. The joins use column names without a table prefix, so each name used
	 * there must exist in only one table.
	 */
	public ArrayList<Song> select(final String where, final int offset, final int limit, final String sort)throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append(String.format("SELECT %s.*,%s.*, %s.*, %s.* FROM %s ",
						"artworks",
						"songs",
						"artists",
						"albums",
						"artists"
				)
	    );
		
		
		sql.append(String.format("INNER JOIN %s ON %s = %s ",
				"songs",
				"artist_id",
				SongAdapter.SONG_ARTIST_ID)
		);
		
		sql.append(String.format("INNER JOIN %s ON %s = %s ",
				"albums",
				SongAdapter.SONG_ALBUM_ID,
				"album_id")
		);
		
		sql.append(String.format("LEFT JOIN %s ON %s = %s ",
				"artworks",
				SONG_ARTWORK_ID,
				"artwork_id")
		);
	    
	    if(where != null) {
	    	sql.append(String.format("WHERE %s ", where));
	    }
	    if(sort != null) {
	    	sql.append(String.format("ORDER BY %s ", sort));
	    }
	    // Paging is left out only for the pair offset 0 and limit -1. For example, offset 20 and
	    // limit 10 give "LIMIT 10 OFFSET 20", and offset 5 with limit -1 gives "LIMIT -1 OFFSET
	    // 5".
	    if(offset != 0 || limit != -1 ) {
	    	sql.append(String.format("LIMIT %d OFFSET %d ", limit, offset));
	    }
	    IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;
	    
	    ArrayList<Song> songs = null;
	    try {
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			cursor = statement.executeQuery(null);
			songs = fetchSongsFromCursor(cursor);
	    }
	    finally {
	    	if(statement != null) {
		    	statement.close();
	    	}
	    	if(cursor != null) {
		    	cursor.close();
	    	}
	    }
	    return songs;
	}

	/**
	 * Returns the server id column of each matching row in unspecified order; a null where reads
	 * every song.
	 */
	public ArrayList<String> selectServerIds(final String where) throws SQLException {
		ArrayList<String> serverIds = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();		
	    sql.append(String.format("SELECT %s FROM songs ", SONG_SERVER_ID));
	    if(where != null) {
	    	sql.append(String.format("WHERE %s ", where));
	    }
	    IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;
	    try {
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			cursor = statement.executeQuery(null);
			while (cursor.moveToNext()) {
				serverIds.add(cursor.getString(cursor.getColumnIndex(SONG_SERVER_ID)));
			}
	    }
	    finally {
	    	if(statement != null) {
		    	statement.close();
	    	}
	    	if(cursor != null) {
		    	cursor.close();
	    	}
	    }
	    return serverIds;
	}
	
	/**
	 * A non-null song wins and deletes by its id; otherwise where is used. With both null the SQL
	 * has no WHERE clause and every song is deleted.
	 */
	public void delete(final Song song, final String where) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM songs ");
		if(song != null) {
			sql.append(String.format("WHERE %s = %s", SONG_ID, song.getId()));
		}
		else if(where != null) {
			sql.append(String.format("WHERE %s", where));
		}	    
		IJavaCoreStatement statement = null;
		try {
			statement = mJavaCore.getConnection().createStatement();
			statement.execute(sql.toString());
		}
		finally {
			if(statement != null) {
				statement.close();
			}
		}
	}
	
	/**
	 * Inside one transaction, reads the newest change_log id, deletes songs that have a sync point
	 * id when a song without one has the same title-plus-hash key, then deletes every change_log
	 * row newer than the id read. change_log therefore keeps nothing written after the start of
	 * this method.
	 */
	public void deleteDups() throws SQLException {
		IJavaCorePreparedStatement statement = null;
		IJavaCoreStatement stat = null;
		IJavaCoreCursor cursor = null;
		try {
			stat = mJavaCore.getConnection().createStatement();
			statement = 
				mJavaCore.getConnection().prepareStatement("SELECT * FROM change_log ORDER BY cl_id DESC LIMIT 1");
			mJavaCore.getConnection().beginTransaction();	
			cursor = statement.executeQuery(null);
			// Stays 0 when change_log is empty, so the later delete then removes every row with an
			// id above 0.
			int last_cl = 0;
			if(cursor.moveToNext()) {
				last_cl = cursor.getInt(cursor.getColumnIndex("cl_id"));
			}
			
			Log.e("", " last change log " + last_cl);
			stat.close();
			stat = mJavaCore.getConnection().createStatement();
			// coalesce turns a null title into the empty string before concatenation, so a song
			// with a null title and hash 42 has the key "42". Only songs with song_sp_id set are
			// removed; songs without one are kept.
			stat.execute(
					"DELETE FROM songs " +
					"WHERE song_sp_id IS NOT NULL AND coalesce(song_title,'')||song_content_hash IN " +
					"(SELECT coalesce(song_title,'')||song_content_hash FROM songs " +
					"WHERE song_sp_id IS NULL);"
			);
			stat.execute(
					String.format("DELETE FROM %s WHERE cl_id > %d",
							"change_log",
							last_cl
					)
			);
			mJavaCore.getConnection().commit();
		}
		catch(SQLException e) {
			try {
				mJavaCore.getConnection().rollback();
			}
			catch(SQLException ee) {
				throw new SQLException("transaction error: " + e.getMessage() +
						" rollback error : " + ee.getMessage());
			}
			throw e;
		}
		finally {
			// endTransaction runs before the statement, the second statement and the cursor are
			// closed, on both success and failure.
			mJavaCore.getConnection().endTransaction();
			if(statement != null) {
				statement.close();
			}
			if(stat != null) {
				stat.close();
			}
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Deletes by id one song at a time inside one transaction, so either every delete commits or
	 * all are rolled back. Each song's id must be non-null.
	 */
	public void deleteAll(Collection<Song> songs) throws SQLException {
		StringBuilder sql = new StringBuilder();		
	    sql.append(String.format("DELETE FROM %s WHERE %s = ?", "songs", SONG_ID));
	    IJavaCorePreparedStatement statement = null;
	    try {
	    	mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql.toString());
			for(Song song : songs) {
				statement.execute(new String[]{song.getId().toString()});
			}
			mJavaCore.getConnection().commit();
	    }
	    catch(SQLException e) {
			try {
				mJavaCore.getConnection().rollback();
			}
			catch(SQLException ee) {
				throw new SQLException("transaction error: " + e.getMessage() +
						" rollback error : " + ee.getMessage());
			}
			throw e;
		}
		finally {
			mJavaCore.getConnection().endTransaction();
			if(statement != null) {
				statement.close();
			}
		}
	}
	
	/**
	 * Ensures that a flag row for the song exists, then sets the cache bit in it, both in one
	 * transaction. Calling it again leaves the bit set and keeps any other bits.
	 */
	public void markDownloaded(final Song song) throws SQLException {
		IJavaCoreStatement statement = null;
		try {
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().createStatement();
			// The VALUES list is positional, so it depends on the table's column order: object
			// type 1, the song id as row id, and flags 0. OR IGNORE leaves an existing row and its
			// flags unchanged.
			statement.execute(String.format("INSERT OR IGNORE INTO %s VALUES(1, %d, 0)",
						"object_flags",
						song.getId()
					)
			);
			// OR-ing keeps the existing flags, for example flags 0x04 become 0x05. The WHERE
			// clause matches the row inserted above by its row id and object type 1.
			statement.execute(String.format("UPDATE %s SET %s = %s|%d WHERE %s = %d AND %s = 1",
					"object_flags",
					"objflags_flags",
					"objflags_flags",
					FLAG_SONG_IN_CACHE,
					"objflags_rowid",
					song.getId(),
					"objflags_object_type"
					)
			);
			mJavaCore.getConnection().commit();
		}
		catch(SQLException e) {
			try {
				mJavaCore.getConnection().rollback();
			}
			catch(SQLException ee) {
				throw new SQLException("transaction error: " + e.getMessage() +
						" rollback error : " + ee.getMessage());
			}
			throw e;
		}
		finally {
			mJavaCore.getConnection().endTransaction();
			if(statement != null) {
				statement.close();
			}
		}
	}
	
	
	/**
	 * Counts every song when where is null; otherwise where is appended as raw SQL.
	 */
	public int getCount(final String where) throws SQLException {
		StringBuilder sql = new StringBuilder();		
	    sql.append("SELECT COUNT(*) FROM songs ");
	    if(where != null) {
	    	sql.append(String.format("WHERE %s", where));
	    }
		IJavaCoreStatement statement = null;
		try {
			statement = mJavaCore.getConnection().createStatement();
			return statement.executeQueryForInt(sql.toString());
		}
		finally {
			if(statement != null) {
				statement.close();
			}
		}
	}
	
	/**
	 * Reads only the current row and never moves the cursor, so the caller must already have moved
	 * to a row. Album and artist are not set here; fetchSongsFromCursor adds them.
	 */
	static protected Song fetchSongFromCursor(IJavaCoreCursor cursor) throws SQLException {
		String title = cursor.getString(cursor.getColumnIndex(SONG_TITLE));
		Song song = new Song(cursor.getInt(cursor.getColumnIndex(SongAdapter.SONG_ID)));
		// A null title becomes "Unknown", so callers never see a null name from this method.
		song.setName(title != null ? title : "Unknown");
		song.setDuration(cursor.getLong(cursor.getColumnIndex(SongAdapter.SONG_DURATION)));
		song.setUrl(cursor.getString(cursor.getColumnIndex(SONG_FILE_NAME)));		
		song.setServerId(cursor.getString(cursor.getColumnIndex(SONG_SERVER_ID)));
		song.setUploadId(cursor.getString(cursor.getColumnIndex(SONG_UPLOAD_ID)));
		Artwork artwork = ArtworkAdapter.fetchArtworkFromCursor(cursor);
		song.setArtwork(artwork);
		song.setTrackNo(cursor.getInt(cursor.getColumnIndex(SONG_TRACK_NO)));
		song.setHash(cursor.getInt(cursor.getColumnIndex(SONG_CONTENT_HASH)));
		song.setInsertionDate(cursor.getInt(cursor.getColumnIndex(SONG_INSERTION_DATE)));
		song.setFileSize(cursor.getInt(cursor.getColumnIndex(SONG_FILE_SIZE)));
		int index = cursor.getColumnIndex(SONG_SP_ID);
		// The sync point is checked with isNull, so a NULL column gives a null sync point rather
		// than a number.
		song.setSyncPoint(cursor.isNull(index) ? null : cursor.getInt(index));
		return song;
	}
	
	/**
	 * Walks every row of the joined query and builds one Song per row. Albums are keyed by Album
	 * equality, and every album object equal to the key gets the same HashSet of artists, which
	 * keeps growing as rows arrive. For example, two songs on one album by artists X and Y leave
	 * both album objects with the set {X, Y}.
	 */
	static protected ArrayList<Song> fetchSongsFromCursor(IJavaCoreCursor cursor) throws SQLException {
		ArrayList<Song> songs = new ArrayList<Song>();
		HashMap<Album, HashSet<Artist>> albums_artist = new HashMap<Album, HashSet<Artist>>();
		while (cursor.moveToNext()) {
			Album album = AlbumAdapter.fetchAlbumFromCursor(cursor);
			Artist artist = ArtistAdapter.fetchArtistFromCursor(cursor);
			if(!albums_artist.containsKey(album)) {
				albums_artist.put(album, new HashSet<Artist>());
			}
			HashSet<Artist> album_artists = albums_artist.get(album);
			album_artists.add(artist);
			// The set is shared, not copied, so album objects handed out for earlier rows also see
			// artists that are added later.
			album.setArtist(album_artists);
			Song song = fetchSongFromCursor(cursor);
			song.setAlbum(album);
			song.setArtist(artist);
			
			songs.add(song);
		}
		return songs;
	}
}
