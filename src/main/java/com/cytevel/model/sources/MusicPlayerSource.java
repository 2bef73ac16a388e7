/*
 * Lists songs from a fixed id list kept in the given order, without querying the database; every
 * entry gets an empty letter, and the where argument and local-only flag have no effect here.
 */
package com.cytevel.model.sources;

import cytevel.javacore.db.DataBaseAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MusicPlayerSource extends SongSource {

    private static final long serialVersionUID = 1230521254283533513L;
    private final List<Integer> _ids;

    public MusicPlayerSource(List<Integer> ids) {
        _ids = ids;
    }

    @Override
    public ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db, final String where) throws SQLException {
        ArrayList<IndexPair> res = new ArrayList<ListSource.IndexPair>();
        for (Integer id : _ids) {
            IndexPair ip = new IndexPair();
            ip.index = id;
            ip.letter = "";
            res.add(ip);
        }
        return res;
    }
}
