/*
 * Lists playlists: one SQL query builds the name-sorted id and first-letter index, optionally
 * limited to local or mutable playlists, and paged lookups wrap playlist rows as PlaylistItems.
 */
package com.cytevel.model.sources;

import com.cytevel.model.PlaylistItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.models.Playlist;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PlaylistSource extends ListSource<PlaylistItem> {
	private static final long serialVersionUID = 512916714902175766L;
	/**
	 * When set, the next index build also filters on the immutable flag bit; it defaults to false.
	 */
	private boolean isMutable;
	
	public PlaylistSource() {
		this.isMutable = false;
	}
	
	@Override
	public ArrayList<PlaylistItem> getAllItems(DataBaseAdapter db, int pageIndex, int pageSize, String where) throws SQLException {
		List<Integer> sublist = getIds().subList(pageIndex, Math.min(pageIndex + pageSize, getIds().size()));
		ArrayList<Playlist> playlists = db.getPlaylistAdapter().select(sublist, where);
		ArrayList<PlaylistItem> result = new ArrayList<PlaylistItem>();
		for (Playlist playlist : playlists) {
			result.add(new PlaylistItem(playlist));
		}
		return result;
	}

	@Override
	protected ArrayList<IndexPair> getIndexStructure(DataBaseAdapter db,
			String where) throws SQLException {
		String w = null;
		final StringBuilder sb = new StringBuilder();
		if (where != null) {
			sb.append(where);
		}
		// Conditions are joined in a fixed order, caller condition, local-only, then mutable, each
		// preceded by AND only when text already exists.
		if (isLocalOnly()) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(String.format("%s > %s", "playlist_song_count",
					"playlist_remote_song_count"));
		}

		if (isMutable) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			// exclude playlists carrying flag bit 1
			sb.append(String.format("playlist_flags & %d = 0",
					Playlist.SYNCED_FLAGS_IMMUTABLE));
		}

		// For example with both filters on and no caller condition, w is the song-count comparison
		// AND the flag test, prefixed with WHERE below.
		if (sb.length() > 0) {
			w = sb.toString();
		}
		// The LEFT JOIN keeps playlists that have no object_flags row of the playlist object type
		// in the joined rows before the WHERE applies.
		String sql = String
			.format("SELECT %s, substr(%s,1,1) as letter from %s %s order by %s COLLATE NOCASE",
					"playlist_id",
					"playlist_name",
					String.format(
							"playlists LEFT JOIN object_flags ON objflags_rowid = playlist_id AND objflags_object_type = %d",
							Playlist.OBJECT_TYPE),
					(w != null) ? " WHERE " + w : "",
					"playlist_name");
		IJavaCoreCursor cursor = null;
		ArrayList<IndexPair> res = new ArrayList<ListSource.IndexPair>();
		try {
			cursor = db.executeStatement(sql, null);
			while (cursor.moveToNext()) {
				IndexPair pair = new IndexPair();
				pair.index = cursor.getInt(cursor
						.getColumnIndex("playlist_id"));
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

	@Override
	public PlaylistItem getEmptyItem() {
		return new PlaylistItem(null);
	}

	/**
	 * Takes effect only when the index is next built by fetchInitData.
	 */
	public void setMutable(boolean flag) {
		isMutable = flag;
	}
}
