package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.models.Playlist;

import java.sql.SQLException;

/**
 * Entry to the database: one adapter per table, and the statements that concern several tables.
 * Nothing here holds a connection; every call takes the current one from JavaCore, so the adapter
 * outlives a reconnect.
 */
public final class DataBaseAdapter
{
	/**
	 * The "recently added" playlist holds this many of the newest songs.
	 */
	private static final int RECENTLY_ADDED_SIZE = 100;
	private static final String RECENTLY_ADDED_NAME = "Recently Added";
	/**
	 * sync_points.sp_name of the sync point marking songs that left the device.
	 */
	private static final String DELETED_SYNC_POINT = "deleted";

	private JavaCore mJavaCore;
	private SongAdapter mSongAdapter;
	private AlbumAdapter mAlbumAdapter;
	private ArtistAdapter mArtistAdapter;
	private PlaylistAdapter mPlaylistAdapter;
	private ListenAdapter mListenAdapter;
	private RecognizedSongAdapter mRecognizedSongAdapter;
	private ArtworkAdapter mArtworkAdapter;
	private UploadSongAdapter mUploadSongAdapter;

	public DataBaseAdapter(JavaCore core) {
		mJavaCore = core;
		mSongAdapter = new SongAdapter(core);
		mAlbumAdapter = new AlbumAdapter(core);
		mArtistAdapter = new ArtistAdapter(core);
		mPlaylistAdapter = new PlaylistAdapter(core);
		mListenAdapter = new ListenAdapter(core);
		mRecognizedSongAdapter = new RecognizedSongAdapter(core);
		mArtworkAdapter = new ArtworkAdapter(core);
		mUploadSongAdapter = new UploadSongAdapter(core);
	}

	public SongAdapter getSongAdapter() {
		return mSongAdapter;
	}

	public AlbumAdapter getAlbumAdapter() {
		return mAlbumAdapter;
	}

	public ArtistAdapter getArtistAdapter() {
		return mArtistAdapter;
	}

	public PlaylistAdapter getPlaylistAdapter() {
		return mPlaylistAdapter;
	}

	public ListenAdapter getListenAdapter() {
		return mListenAdapter;
	}

	public RecognizedSongAdapter getRecognizedSongAdapter() {
		return mRecognizedSongAdapter;
	}

	public ArtworkAdapter getArtworkAdapter() {
		return mArtworkAdapter;
	}

	public UploadSongAdapter getUploadSongAdapter() {
		return mUploadSongAdapter;
	}
	//------------------------------------------------
	//STORE ID
	//------------------------------------------------
	/**
	 * Records the user id this database belongs to.
	 */
	public void updateStoreId( String userId ) throws SQLException
	{
		execute("UPDATE store SET store_id = ?", new String[] { userId });
	}

	public void clearUserId() throws SQLException
	{
		execute("UPDATE store SET store_id = NULL", null);
	}
	//------------------------------------------------
	//SYNC POINTS
	//------------------------------------------------
	/**
	 * @return the sync point that marks the songs which left the device
	 */
	public int getDeletedSyncPoint() throws SQLException
	{
		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement("SELECT sp_id FROM sync_points WHERE sp_name = ?");
			cursor = statement.executeQuery(new String[] { DELETED_SYNC_POINT });
			cursor.moveToNext();
			return cursor.getInt(cursor.getColumnIndex("sp_id"));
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
	//RECENTLY ADDED
	//------------------------------------------------
	/**
	 * Rebuilds the smart, immutable "recently added" playlist from the newest songs, newest first.
	 */
	public void createRecentlyAdded() throws SQLException
	{
		String flags = String.valueOf(Playlist.SYNCED_FLAGS_SMART | Playlist.SYNCED_FLAGS_IMMUTABLE);

		try {
			mJavaCore.getConnection().beginTransaction();
			execute("INSERT OR IGNORE INTO playlists (playlist_name, playlist_flags) VALUES (?,?)", new String[] { RECENTLY_ADDED_NAME, flags });
			execute("DELETE FROM playlist_songs WHERE ps_playlist_id IN (SELECT playlist_id FROM playlists WHERE playlist_name = ?)", new String[] { RECENTLY_ADDED_NAME });
			// Rows go in in the order of the select, which is the order of the playlist.
			execute(String.format("INSERT INTO playlist_songs (ps_playlist_id, ps_song_id) SELECT playlist_id, song_id FROM playlists, songs " +
					"WHERE playlist_name = ? ORDER BY song_insertion_date DESC, song_id DESC LIMIT %d", RECENTLY_ADDED_SIZE), new String[] { RECENTLY_ADDED_NAME });
			mJavaCore.getConnection().commit();
		}
		finally {
			mJavaCore.getConnection().endTransaction();
		}
	}
	//------------------------------------------------
	//RAW QUERY
	//------------------------------------------------
	/**
	 * Runs a query. The caller closes only the returned cursor: the statement is closed here, so
	 * it gives its connection permit back at once.
	 */
	public IJavaCoreCursor executeStatement( String sql, String[] args ) throws SQLException
	{
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement(sql);
			return statement.executeQuery(args);
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
		}
	}

	void execute( String sql, String[] params ) throws SQLException
	{
		IJavaCorePreparedStatement statement = null;

		try {
			// Straight from the application, not through JavaCore.getConnection(): the static
			// JavaCore.setUserId runs this holding the class monitor, and the core's instance
			// monitor may be held by a task waiting for that class monitor.
			statement = mJavaCore.getApplication().getDataBaseConnection().prepareStatement(sql);
			statement.execute(params);
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
		}
	}
}
