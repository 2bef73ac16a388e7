/*
 * Supplies song items for a list. getIndexStructure runs one SQL query over the songs table that
 * returns each song id with the first character of its title, sorted by title ignoring case.
 * getAllItems turns one page of the ids held by ListSource into SongItems through the song
 * adapter.
 */
package com.cytevel.model.sources;

import com.cytevel.model.SongItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.models.Song;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SongSource extends ListSource<SongItem> {

	private static final long serialVersionUID = 3964431436328454353L;
	
	@Override
	public SongItem getEmptyItem() {
		return new SongItem(null);
	}

	@Override
	public ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db,
			String where) throws SQLException {
		// The two clauses are joined with AND only when both exist. For example, where "a=1" with
		// local-only on gives "a=1 AND song_sp_id IS NULL". With neither, w stays null and no
		// WHERE is written.
		StringBuilder sb = new StringBuilder();
		if (where != null) {
			sb.append(where);
		}
		if (isLocalOnly()) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(String.format("%s IS NULL", "song_sp_id"));
		}
		String w = null;
		if (sb.length() > 0) {
			w = sb.toString();
		}
		String sql = String.format("SELECT %s, substr(%s,1,1) as letter from %s %s order by %s COLLATE NOCASE", 
				"song_id",
				"song_title",
				"songs",
				w != null ? " WHERE " + w : "",
				"song_title");
		IJavaCoreCursor cursor = null;
		ArrayList<IndexPair> res = new ArrayList<>();
		try {
			cursor = db.executeStatement(sql, null);
			while (cursor.moveToNext()) {
				IndexPair pair = new IndexPair();
				pair.index = cursor.getInt(cursor.getColumnIndex("song_id"));
				pair.letter = cursor.getString(cursor.getColumnIndex("letter"));
				res.add(pair);
			}
		}	
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return res;
	}

	@Override
	public ArrayList<SongItem> getAllItems(DataBaseAdapter db, int offset,
			int length, String where) throws SQLException {
		// offset must lie within the id list, while a length past the end is cut short. With 10
		// ids, offset 8 and length 5 give ids 8 and 9.
		List<Integer> ids = getIds().subList(offset, Math.min(offset + length, getIds().size()));
		ArrayList<Song> songs = db.getSongAdapter().select(ids,
				where);
		// Results are keyed by id so the items come out in the page's id order whatever order
		// select returns them in. An id with no returned row gives a SongItem holding null.
		HashMap<Integer, Song> map = new HashMap<>();
		for (Song s : songs) {
			map.put(s.getId(), s);
		}
		ArrayList<SongItem> items = new ArrayList<>();
		for (Integer id : ids) {
			items.add(new SongItem(map.get(id)));
		}
		return items;
	}
}
