package cytevel.javacore.db;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.models.Artwork;

import java.sql.SQLException;

public final class ArtworkAdapter
{
	public static final String ARTWORK_ID = "artwork_id";
	public static final String ARTWORK_PATH = "artwork_path";

	private JavaCore mJavaCore;

	protected ArtworkAdapter(JavaCore core) {
		mJavaCore = core;
	}
	//------------------------------------------------
	//INSERT OR IGNORE
	//------------------------------------------------
	/**
	 * Stores the artwork's path unless it is stored already.
	 * @return the id of the artwork with that path, new or not
	 */
	public int insertOrIgnore( Artwork artwork ) throws SQLException
	{
		IJavaCorePreparedStatement statement = null;
		IJavaCoreCursor cursor = null;

		try {
			statement = mJavaCore.getConnection().prepareStatement("INSERT OR IGNORE INTO artworks (artwork_path) VALUES (?)");
			statement.execute(new String[] { artwork.getName() });
			// Closed before the next statement takes its permit, and cleared so that the finally
			// block cannot close it twice.
			statement.close();
			statement = null;
			statement = mJavaCore.getConnection().prepareStatement("SELECT artwork_id FROM artworks WHERE artwork_path = ?");
			cursor = statement.executeQuery(new String[] { artwork.getName() });
			cursor.moveToNext();
			return cursor.getInt(cursor.getColumnIndex(ARTWORK_ID));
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
	//Utils
	//------------------------------------------------
	/**
	 * Fetch artwork-object from the artworks columns of a joined db-cursor row
	 * @param cursor for obtain data fields
	 * @return artwork-object, null when the row has no artwork
	 * @throws SQLException
	 */
	protected static Artwork fetchArtworkFromCursor( IJavaCoreCursor cursor ) throws SQLException {
		int idIndex = cursor.getColumnIndex( ARTWORK_ID );

		if ( cursor.isNull( idIndex ) ) {
			return null;
		}

		Artwork artwork = new Artwork(cursor.getString(cursor.getColumnIndex( ARTWORK_PATH )));
		artwork.setId(cursor.getInt( idIndex ));

		return artwork;
	}
}
