/*
 * Lists albums through ListSource: one SQL query builds the id and first-letter index, then paged
 * lookups turn album rows into AlbumItems.
 */
package com.cytevel.model.sources;

import com.cytevel.model.AlbumItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.models.Album;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AlbumSource extends ListSource<AlbumItem> {
	private static final long serialVersionUID = -8470535587472554372L;

	@Override
	public ArrayList<AlbumItem> getAllItems(DataBaseAdapter db,
			int pageIndex, int pageSize, String where)
            throws SQLException {
		// pageIndex is an offset into the ids, not a page number; with 25 ids, offset 20 and size
		// 10 the slice is ids 20 to 24.
		List<Integer> sublist = getIds().subList(pageIndex,
				Math.min(pageIndex + pageSize, getIds().size()));
		ArrayList<Album> albums = db.getAlbumAdapter().select(sublist, where);
		ArrayList<AlbumItem> result = new ArrayList<AlbumItem>();
		for (Album album : albums) {
			result.add(new AlbumItem(album));
		}
		return result;
	}

	@Override
	public AlbumItem getEmptyItem() {
		return new AlbumItem(null);
	}

	@Override
	protected ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db,
			String where) throws SQLException {
		String w = null;
		final StringBuilder sb = new StringBuilder();
		if (where != null) {
			sb.append(where);
		}
		// Local-only keeps albums with more songs than remote songs, joined to any caller
		// condition with AND.
		if (isLocalOnly()) {
			if (sb.length() > 0)
				sb.append(" AND ");
			sb.append(String.format("%s > %s", "album_song_count",
					"album_remote_song_count"));
		}
		if (sb.length() > 0) {
			w = sb.toString();
		}
		// Sorting case-insensitively by name makes the id order follow the alphabetical order of
		// the letters.
		String sql = String
				.format("SELECT %s, substr(%s,1,1) as letter from %s %s order by %s COLLATE NOCASE",
						"album_id", "album_name", "albums",
						(w != null) ? " WHERE " + w : "", "album_name");
		IJavaCoreCursor cursor = null;
		ArrayList<IndexPair> res = new ArrayList<ListSource.IndexPair>();
		try {
			cursor = db.executeStatement(sql, null);
			while (cursor.moveToNext()) {
				IndexPair pair = new IndexPair();
				pair.index = cursor.getInt(cursor
						.getColumnIndex("album_id"));
				pair.letter = cursor.getString(cursor
						.getColumnIndex("letter"));
				// A null name gives a null first letter, which is replaced by "<" so every pair
				// has a letter.
				if (pair.letter == null) pair.letter = "<";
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
