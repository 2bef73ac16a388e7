/*
 * Lists recognized songs from the recognized_songs table: one SQL query builds the id and
 * first-letter index, and paged adapter lookups wrap the rows as RecognizedSongItems.
 */
package com.cytevel.model.sources;

import com.cytevel.model.RecognizedSongItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.models.RecognizedSong;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RecognizedSource extends ListSource<RecognizedSongItem> {
    private static final long serialVersionUID = -4545314840964326342L;

    @Override
    public RecognizedSongItem getEmptyItem() {
        return new RecognizedSongItem(null);
    }

    @Override
    protected ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db, String where)
            throws SQLException {
        // The caller condition is used as given, with no local-only clause, and the title sort has
        // no NOCASE collation, so under binary comparison uppercase titles sort before lowercase
        // ones.
        String sql = String
                .format("SELECT %s, substr(%s,1,1) as letter from %s %s order by %s",
                        "rs_id", "rs_title",
                        "recognized_songs",
                        (where != null) ? " WHERE " + where : "",
                        "rs_title");
        IJavaCoreCursor cursor = null;
        ArrayList<IndexPair> res = new ArrayList<ListSource.IndexPair>();
        try {
            // The cursor is closed in finally so it is released even when reading a row throws.
            cursor = db.executeStatement(sql, null);
            while (cursor.moveToNext()) {
                IndexPair pair = new IndexPair();
                pair.index = cursor.getInt(cursor.getColumnIndex("rs_id"));
                // A null title leaves the letter null.
                pair.letter = cursor.getString(cursor.getColumnIndex("letter"));
                res.add(pair);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    @Override
    protected ArrayList<RecognizedSongItem> getAllItems(DataBaseAdapter db,
                                                        int pageIndex, int pageSize, String where)
            throws SQLException {
        // Takes up to pageSize ids from offset pageIndex, clamped to the list end, and passes the
        // caller condition to the adapter.
        List<Integer> sublist = getIds().subList(pageIndex,
                Math.min(pageIndex + pageSize, getIds().size()));
        ArrayList<RecognizedSong> rs = db.getRecognizedSongAdapter().select(sublist,
                where);
        ArrayList<RecognizedSongItem> result = new ArrayList<RecognizedSongItem>();
        for (RecognizedSong r : rs) {
            result.add(new RecognizedSongItem(r));
        }
        return result;
    }
}
