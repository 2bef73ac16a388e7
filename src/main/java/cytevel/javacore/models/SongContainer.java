/*
 * Abstract base for models that group songs: subclasses page their songs out of a DataBaseAdapter,
 * name their listen type, and report either a cached or a freshly queried song count.
 */
package cytevel.javacore.models;

import cytevel.javacore.db.DataBaseAdapter;

import java.sql.SQLException;
import java.util.ArrayList;

public abstract class SongContainer extends IModel {
	private static final long serialVersionUID = 7516698353866513660L;
	
	public abstract ArrayList<Song> getSongs(DataBaseAdapter adapter, String where, int page, int count) throws SQLException;
	public abstract String getListenType();
	public abstract int	getSongsCount();
	public abstract int getSongsCount(DataBaseAdapter adapter) throws SQLException;
}
