/*
 * Lists the songs of one playlist, taking the index from the playlist's own song query, and lets
 * the caller reorder the loaded ids in place.
 */
package com.cytevel.model.sources;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EditableSongSource extends SongSource {
	private static final long serialVersionUID = 1L;
	private final Playlist mPlaylist;

	public EditableSongSource(Playlist playlist) {
		mPlaylist = playlist;
	}

	@Override
	public ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db,
			final String where) throws SQLException {
		String w = where;
		// The where argument is applied, with the local-only filter before it when that is on.
		if (isLocalOnly()) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%s IS NULL", "song_sp_id"));
			if (where != null) {
				sb.append(" AND " + where);
			}
			w = sb.toString();
		}
		ArrayList<Song> songs = mPlaylist.getSongs(db, w, 0, -1);
		ArrayList<IndexPair> res = new ArrayList<IndexPair>();
		// The ids keep the order getSongs returns, and an empty name gives an empty letter.
		for (Song song : songs) {
			IndexPair pair = new IndexPair();
			pair.index = song.getId();
			pair.letter = song.getName().length() > 0 ? song.getName()
					.substring(0, 1) : "";
			res.add(pair);
		}
		return res;
	}

	/**
	 * Exchanges two positions of the id list held by ListSource, so later pages show the new
	 * order; the order of src and dest does not matter, e.g. swap(5, 2) and swap(2, 5) both
	 * exchange slots 2 and 5.
	 */
	public void swap(int src, int dest) {
		int minpos = Math.min(src, dest);
		int maxpos = src + dest - minpos;
		List<Integer> ids = getIds();
		Integer minElem = ids.get(minpos);
		Integer maxElem = ids.get(maxpos);
		ids.set(minpos, maxElem);
		ids.set(maxpos, minElem);
	}
}
