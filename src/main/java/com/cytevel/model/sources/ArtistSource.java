/*
 * Lists artists the same way: one SQL query builds the sorted id and first-letter index, and paged
 * lookups wrap artist rows as ArtistItems.
 */
package com.cytevel.model.sources;

import com.cytevel.model.ArtistItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.models.Artist;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ArtistSource extends ListSource<ArtistItem> {
	private static final long serialVersionUID = 7636482152256358540L;

	@Override
	protected ArrayList<ArtistItem> getAllItems(DataBaseAdapter db, int pageIndex,
			int pageSize, String where) throws SQLException {
		// The slice is clamped to the id count, so a final short page returns fewer items; a start
		// offset past the end makes subList throw.
		List<Integer> sublist = getIds().subList(pageIndex,
				Math.min(pageIndex + pageSize, getIds().size()));
		ArrayList<Artist> artists = db.getArtistAdapter()
				.select(sublist, where);
		ArrayList<ArtistItem> result = new ArrayList<ArtistItem>();
		for (Artist artist : artists) {
			result.add(new ArtistItem(artist));
		}
		return result;
	}
	
	@Override
	public ArtistItem getEmptyItem() {
		return new ArtistItem(null);
	}

	@Override
	protected ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db,
			String where) throws SQLException {
		String w = null;
		final StringBuilder sb = new StringBuilder();
		if (where != null) {
			sb.append(where);
		}
		// With local-only on, only artists whose song count exceeds their remote song count
		// remain.
		if (isLocalOnly()) {
			if (sb.length() > 0) sb.append(" AND ");
			sb.append(String.format("%s > %s", "artist_song_count", "artist_remote_song_count"));
		}
		if (sb.length() > 0) {
			w = sb.toString();
		}
		// The WHERE clause is added only when some condition was built, leaving the query
		// unfiltered otherwise.
		String sql = String.format("SELECT %s, substr(%s,1,1) as letter from %s %s order by %s COLLATE NOCASE",
				"artist_id", "artist_name", "artists", (w != null) ? " WHERE " + w : "",
				"artist_name");
		IJavaCoreCursor cursor = null;
		ArrayList<IndexPair> res = new ArrayList<ListSource.IndexPair>();
		try {
			cursor = db.executeStatement(sql, null);
			while (cursor.moveToNext()) {
				IndexPair pair = new IndexPair();
				pair.index = cursor.getInt(cursor
						.getColumnIndex("artist_id"));
				// Unlike albums, a null artist name leaves the letter null here.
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
