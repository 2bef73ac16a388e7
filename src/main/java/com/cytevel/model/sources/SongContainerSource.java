/*
 * Builds the letter index for one container's songs. It asks the container for its songs with the
 * combined filter, then turns each song into an IndexPair holding the song id and the first
 * character of its name. An empty name gives an empty letter. The pairs keep the order that
 * getSongs returns; they are not sorted here.
 */
package com.cytevel.model.sources;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.Song;
import cytevel.javacore.models.SongContainer;

import java.sql.SQLException;
import java.util.ArrayList;

public class SongContainerSource extends SongSource {

	private static final long serialVersionUID = 2917619467048831036L;
	private final SongContainer mContainer;

	public SongContainerSource(SongContainer provider) {
		mContainer = provider;
	}
	
	@Override
	public ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db,
			String where) throws SQLException {
		// The caller's where clause is passed on, with the local-only filter before it when that
		// is on.
		String w = where;
		if (isLocalOnly()) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%s IS NULL", "song_sp_id"));
			if (where != null) {
				sb.append(" AND " + where);
			}
			w = sb.toString();
		}
		ArrayList<Song> songs = mContainer.getSongs(db, w, 0, -1);
		ArrayList<IndexPair> res = new ArrayList<>();
		for (Song song : songs) {
			IndexPair pair = new IndexPair();
			pair.index = song.getId();
			pair.letter = song.getName().length() > 0 ? song.getName().substring(0, 1)
					: "";
			res.add(pair);
		}
		return res;
	}
}
