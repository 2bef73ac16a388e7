/*
 * Lists songs restricted to a fixed set of ids given at construction; the index comes from one SQL
 * query over the songs table, while paging is left to SongSource.
 */
package com.cytevel.model.sources;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CytevelSource extends SongSource {
    private static final long serialVersionUID = 3810245816686023516L;
    /**
     * Kept as passed in; only read when the index is built.
     */
    private final List<Integer> _ids;

    public CytevelSource(List<Integer> ids) {
        _ids = ids;
    }

    @Override
    public ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db, final String where) throws SQLException {
        // Builds an IN list from the ids, e.g. ids 4, 7 and 9 give (4,7,9); a caller condition is
        // appended after it with AND.
        Iterator<Integer> iterator = _ids.iterator();
        StringBuilder w = new StringBuilder();
        w.append('(');
        while (iterator.hasNext()) {
            w.append(iterator.next());
            if (iterator.hasNext()) {
                w.append(',');
            }
        }
        w.append(')');
        if (where != null) {
            w.append(" AND ");
            w.append(where);
        }
        // Rows come back ordered by title, not in the order of the given ids, and the local-only
        // flag is not applied here.
        String sql = String.format("SELECT %s, substr(%s,1,1) as letter from %s where %s in %s order by %s",
                    "song_id", "song_title", "songs", "song_id", w, "song_title");
        IJavaCoreCursor cursor = null;
        ArrayList<IndexPair> res = new ArrayList<ListSource.IndexPair>();
        try {
	        cursor = db.executeStatement(sql, null);
	        while (cursor.moveToNext()) {
	            IndexPair pair = new IndexPair();
	            pair.index = cursor.getInt(cursor
	                    .getColumnIndex("song_id"));
	            pair.letter = cursor.getString(cursor
	                    .getColumnIndex("letter"));
	            res.add(pair);
	        }
        } finally {
			if (cursor != null) {
				cursor.close();
			}
		}
        return res;
    }
}
