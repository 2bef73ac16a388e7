/*
 * Holds the queue of preview and fingerprint jobs in the single upload_songs table, where us_type
 * tells the kinds apart. The public methods only choose the type and hand over to the private
 * insert, select and delete. insert writes a whole list in one transaction, select reads the
 * entries of one kind oldest first with the matching song joined in, and delete removes one entry
 * by its us_id. deletePreview and deleteFingerprint therefore act alike, because the id alone
 * names the row.
 */
package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.models.Song;
import cytevel.javacore.models.UploadSong;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The queue of the previews and fingerprints the service asked for. An entry names its song by id,
 * or by upload id for the preview parts the service named that way.
 */
public final class UploadSongAdapter
{
	/**
	 * Stored in us_type. Rows are read back only by the getter for the same value, so changing a
	 * value leaves the rows stored under the old one unread.
	 */
	public static final int TYPE_PREVIEW = 1;
	public static final int TYPE_FINGERPRINT = 2;

	private JavaCore mJavaCore;

	protected UploadSongAdapter(JavaCore core) {
		mJavaCore = core;
	}
	//------------------------------------------------
	//INSERT
	//------------------------------------------------
	public void insertPreview( List<UploadSong> uploads ) throws SQLException
	{
		insert(TYPE_PREVIEW, uploads);
	}

	public void insertFingerprint( List<UploadSong> uploads ) throws SQLException
	{
		insert(TYPE_FINGERPRINT, uploads);
	}
	//------------------------------------------------
	//SELECT
	//------------------------------------------------
	public ArrayList<UploadSong> getPreviews() throws SQLException
	{
		return select(TYPE_PREVIEW);
	}

	public ArrayList<UploadSong> getFingerprints() throws SQLException
	{
		return select(TYPE_FINGERPRINT);
	}
	//------------------------------------------------
	//DELETE
	//------------------------------------------------
	public void deletePreview( UploadSong upload ) throws SQLException
	{
		// The type is not checked here; the upload must carry the id that select set.
		delete(upload);
	}

	public void deleteFingerprint( UploadSong upload ) throws SQLException
	{
		delete(upload);
	}
	//------------------------------------------------
	//Utils
	//------------------------------------------------
	private void insert( int type, List<UploadSong> uploads ) throws SQLException
	{
		String sql = "INSERT INTO upload_songs (us_type,us_song_id,us_upload_id,us_offset,us_length) VALUES (?,?,?,?,?)";
		IJavaCorePreparedStatement statement = null;

		try {
			// If any row fails, commit is skipped and the endTransaction in finally rolls back the
			// rows already written, so a list is queued whole or not at all.
			mJavaCore.getConnection().beginTransaction();
			statement = mJavaCore.getConnection().prepareStatement(sql);

			for ( UploadSong upload : uploads ) {
				Song song = upload.getSong();
				// Each upload must have a song. A song without an id is stored with a NULL
				// us_song_id and can be found again only through its upload id.
				statement.execute(new String[] { String.valueOf(type),
						song.getId() != null ? song.getId().toString() : null,
						song.getUploadId(),
						String.valueOf(upload.getOffset()),
						String.valueOf(upload.getLength()) });
			}

			mJavaCore.getConnection().commit();
		}
		finally {
			mJavaCore.getConnection().endTransaction();
			if ( statement != null ) {
				statement.close();
			}
		}
	}

	/**
	 * Entries come in queue order, each with its song's file and upload id, or with a null song
	 * when no song of this device matches any more.
	 */
	private ArrayList<UploadSong> select( int type ) throws SQLException
	{
		// A song matches by id or by upload id, and only if its song_sp_id is NULL; an entry that
		// matches no song reads NULL song columns. An entry whose song id matches one song and
		// whose upload id matches another comes back twice with the same us_id.
		String sql = "SELECT us_id, us_offset, us_length, song_id, song_filename, song_upload_id FROM upload_songs " +
				"LEFT JOIN songs ON (song_id = us_song_id OR song_upload_id = us_upload_id) AND song_sp_id IS NULL WHERE us_type = ? ORDER BY us_id";
		ArrayList<UploadSong> result = new ArrayList<UploadSong>();
		IJavaCoreCursor cursor = null;
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement(sql);
			cursor = statement.executeQuery(new String[] { String.valueOf(type) });

			while ( cursor.moveToNext() ) {
				int idIndex = cursor.getColumnIndex(SongAdapter.SONG_ID);
				Song song = null;

				// A NULL song_id means no song matched, so the entry gets a null song.
				if ( !cursor.isNull(idIndex) ) {
					song = new Song(cursor.getInt(idIndex));
					song.setUrl(cursor.getString(cursor.getColumnIndex(SongAdapter.SONG_FILE_NAME)));
					song.setUploadId(cursor.getString(cursor.getColumnIndex(SongAdapter.SONG_UPLOAD_ID)));
				}

				UploadSong upload = new UploadSong(song, cursor.getInt(cursor.getColumnIndex("us_offset")), cursor.getInt(cursor.getColumnIndex("us_length")));
				upload.setId(cursor.getInt(cursor.getColumnIndex("us_id")));
				result.add(upload);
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

	private void delete( UploadSong upload ) throws SQLException
	{
		IJavaCorePreparedStatement statement = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement("DELETE FROM upload_songs WHERE us_id = ?");
			statement.execute(new String[] { upload.getId().toString() });
		}
		finally {
			if ( statement != null ) {
				statement.close();
			}
		}
	}
}
