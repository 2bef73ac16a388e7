/*
 * Keeps plays in the listens table until they are sent: insert adds one row, getListens reads the
 * oldest LISTEN_BATCH_SIZE rows with each song's server id, and deleteAll removes a given batch by
 * listen id inside one transaction. Because deleteAll deletes by id, passing it the list that
 * getListens returned removes only those rows, and listens inserted in between stay queued. Each
 * method closes its statement in a finally block, so the connection permit comes back even when
 * the SQL throws.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.models.Listen;
import cytevel.javacore.models.Song;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The plays waiting to be uploaded to the service.
 */
public final class ListenAdapter
{
	/**
	 * Column names of the listens table; getListens reads every column by these names, so they
	 * must match the schema.
	 */
	public static final String LISTEN_ID = "listen_id";
	public static final String LISTEN_SONG_ID = "listen_song_id";
	public static final String LISTEN_END_TIME = "listen_end_time";
	public static final String LISTEN_DATE = "listen_date";
	public static final String LISTEN_TIME_ZONE = "listen_time_zone";
	public static final String LISTEN_SOURCE_TYPE = "listen_source_type";
	public static final String LISTEN_ACTION = "listen_action";
	public static final String LISTEN_MODE = "listen_mode";
	/**
	 * getListens returns at most this many listens, one upload's worth.
	 */
	public static final int LISTEN_BATCH_SIZE = 64;

	private JavaCore mJavaCore;

	protected ListenAdapter(JavaCore core) {
		mJavaCore = core;
	}
	//------------------------------------------------
	//INSERT
	//------------------------------------------------
	public int insert( Listen listen ) throws SQLException
	{
		IJavaCorePreparedStatement statement = null;

		try {
			// The seven values are bound as strings in the order of the column list, and the
			// result of executeInsert is returned unchanged.
			statement = mJavaCore.getConnection().prepareStatement("INSERT INTO listens (listen_song_id, listen_end_time, listen_date, listen_time_zone, listen_source_type, listen_action, listen_mode) VALUES (?,?,?,?,?,?,?)");
			return statement.executeInsert(new String[] { String.valueOf(listen.getListenSong().getId()),
					String.valueOf(listen.getEndTime()), String.valueOf(listen.getDate()), listen.getTimeZone(),
					listen.getSourceType(), listen.getAction(), listen.getMode() });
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
	 * @return the oldest listens, at most LISTEN_BATCH_SIZE, each with its song's id and server id
	 */
	public ArrayList<Listen> getListens() throws SQLException
	{
		// The LEFT JOIN keeps a listen whose song row is missing, and song_server_id then reads
		// NULL. Ordering by listen_id with the limit gives the oldest 64 rows, so a second call
		// before deleteAll returns the same batch.
		String sql = String.format("SELECT listens.*, song_server_id FROM listens LEFT JOIN songs ON song_id = listen_song_id ORDER BY listen_id LIMIT %d", LISTEN_BATCH_SIZE);
		ArrayList<Listen> result = new ArrayList<Listen>();
		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement(sql);
			cursor = statement.executeQuery(null);

			while ( cursor.moveToNext() ) {
				int songIndex = cursor.getColumnIndex(LISTEN_SONG_ID);
				// isNull is checked first, so a NULL listen_song_id gives a Song with a null id
				// instead of whatever getInt returns for NULL.
				Song song = new Song(cursor.isNull(songIndex) ? null : cursor.getInt(songIndex));
				song.setServerId(cursor.getString(cursor.getColumnIndex(SongAdapter.SONG_SERVER_ID)));

				Listen listen = new Listen(song,
						cursor.getLong(cursor.getColumnIndex(LISTEN_END_TIME)),
						cursor.getLong(cursor.getColumnIndex(LISTEN_DATE)),
						cursor.getString(cursor.getColumnIndex(LISTEN_TIME_ZONE)),
						cursor.getString(cursor.getColumnIndex(LISTEN_SOURCE_TYPE)),
						cursor.getString(cursor.getColumnIndex(LISTEN_ACTION)),
						cursor.getString(cursor.getColumnIndex(LISTEN_MODE)));
				// deleteAll later deletes by this id, so it must be set on every listen returned.
				listen.setId(cursor.getInt(cursor.getColumnIndex(LISTEN_ID)));
				result.add(listen);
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
	//DELETE ALL
	//------------------------------------------------
	public void deleteAll( Collection<Listen> listens ) throws SQLException
	{
		IJavaCorePreparedStatement statement = null;

		try {
			// If any delete throws, commit is skipped and the endTransaction in finally rolls back
			// every delete, so a batch goes whole or not at all.
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement("DELETE FROM listens WHERE listen_id = ?");

			for ( Listen listen : listens )
				statement.execute(new String[] { listen.getId().toString() });

			mJavaCore.getConnection().commit();
		}
		finally {
			mJavaCore.getConnection().endTransaction();
			if ( statement != null ) {
				statement.close();
			}
		}
	}
}
