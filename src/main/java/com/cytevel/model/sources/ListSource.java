/*
 * Base for the paged list sources: fetchInitData runs the subclass's getIndexStructure once with
 * no condition, keeps the pairs and copies their ids in order into mIds, and the subclasses'
 * getAllItems then read slices of that id list. Until fetchInitData runs, getCount is 0 and
 * getIndexStructure() returns null.
 */
package com.cytevel.model.sources;

import com.cytevel.model.ListviewItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.IModel;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class ListSource<E extends ListviewItem<? extends IModel>> implements Serializable {

    private static final long serialVersionUID = 4546807734868036668L;
    /**
     * Live list handed out directly by getIds, so changes such as EditableSongSource.swap affect
     * paging and counts.
     */
    private final ArrayList<Integer> mIds;
    private ArrayList<IndexPair> mIndexStructure;
    private boolean bLocalOnly;

    public void setLocalOnly(final boolean localOnly) {
        this.bLocalOnly = localOnly;
    }

    protected boolean isLocalOnly() {
        return this.bLocalOnly;
    }

    /**
     * One index row: the id of an item and the first character of its name, or an empty or
     * substitute value set by the subclass.
     */
    public static class IndexPair implements Serializable {
        private static final long serialVersionUID = 1L;
        public int index;
        public String letter;
    }

    public ListSource() {
        mIds = new ArrayList<Integer>();
        bLocalOnly = false;
    }

    public ArrayList<E> getListItems(DataBaseAdapter db,
                                            int pageIndex, int pageSize) throws SQLException {
        // Paging from outside never passes a condition.
        return getAllItems(db, pageIndex, pageSize, null);
    }

    public abstract E getEmptyItem();

    public int getCount() {
        return mIds.size();
    }

    public List<Integer> getIds() {
        return mIds;
    }

    public void fetchInitData(DataBaseAdapter db) throws SQLException {
        mIndexStructure = getIndexStructure(db, null);
        mIds.clear();
        for (IndexPair indexPair : mIndexStructure) {
            mIds.add(indexPair.index);
        }
    }

    public ArrayList<IndexPair> getIndexStructure() {
        return mIndexStructure;
    }

    abstract protected ArrayList<E> getAllItems(DataBaseAdapter db,
                                                       int pageIndex, int pageSize, String where) throws SQLException;

    abstract protected ArrayList<IndexPair> getIndexStructure(
            DataBaseAdapter db, String where) throws SQLException;
}
