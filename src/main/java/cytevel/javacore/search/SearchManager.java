package cytevel.javacore.search;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.utils.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Index of song titles, artist names and album names. load builds it from the database on a
 * thread of its own and keeps a copy in the search file, which stands in when the database
 * cannot be read. Until loading ends, match finds nothing.
 */
public class SearchManager {

	private static final String TAG = "SearchManager";

	private static final int TYPE_SONG = 1;
	private static final int TYPE_ARTIST = 2;
	private static final int TYPE_ALBUM = 3;

	public interface LoadListener {

		/**
		 * Called once when loading ends, whether it succeeded or not, on the loading thread.
		 */
		public void onLoad();
	}

	/**
	 * One result: the kind of object (1 song, 2 artist, 3 album, 4 playlist) and its database id.
	 */
	public static class MatchPair implements Serializable {
		private static final long serialVersionUID = 1L;

		public int type;
		public int id;

		MatchPair(int type, int id) {
			this.type = type;
			this.id = id;
		}
	}

	private static final class Entry {
		final int type;
		final int id;
		final String name;
		/** The name folded for matching */
		final String key;
		final String[] words;

		Entry(int type, int id, String name) {
			this.type = type;
			this.id = id;
			this.name = name;
			this.key = fold(name);
			this.words = key.split("[^\\p{L}\\p{N}]+");
		}
	}

	private final JavaCore mJavaCore;
	/** Null while loading */
	private volatile List<Entry> mIndex;

	SearchManager(JavaCore core) {
		mJavaCore = core;
	}

	/**
	 * Builds the index off the caller's thread and then calls the listener, which may be null.
	 */
	public void load(final LoadListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					loadIndex();
				} catch (RuntimeException e) {
					Log.e(TAG, e);
				} finally {
					if (mIndex == null) {
						mIndex = new ArrayList<Entry>();
					}
					if (listener != null) {
						listener.onLoad();
					}
				}
			}
		}, TAG).start();
	}

	/**
	 * Matches, best first: the whole name, the start of the name, the start of a word of the name
	 * for every word of the query, then anywhere in the name. Case and accents are ignored. Empty
	 * while the index is loading.
	 */
	public List<MatchPair> match(String query) {
		ArrayList<MatchPair> result = new ArrayList<MatchPair>();
		List<Entry> index = mIndex;
		String q = query == null ? "" : fold(query).trim();
		if (index == null || q.length() == 0) {
			return result;
		}
		String[] words = q.split("\\s+");
		final ArrayList<Entry> hits = new ArrayList<Entry>();
		final ArrayList<Integer> ranks = new ArrayList<Integer>();
		for (Entry e : index) {
			int rank = rank(e, q, words);
			if (rank >= 0) {
				hits.add(e);
				ranks.add(rank);
			}
		}
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < hits.size(); i++) {
			order.add(i);
		}
		Collections.sort(order, new Comparator<Integer>() {

			@Override
			public int compare(Integer a, Integer b) {
				int cmp = ranks.get(a).compareTo(ranks.get(b));
				if (cmp == 0) {
					cmp = hits.get(a).key.compareTo(hits.get(b).key);
				}
				if (cmp == 0) {
					cmp = hits.get(a).type - hits.get(b).type;
				}
				return cmp;
			}
		});
		for (Integer i : order) {
			result.add(new MatchPair(hits.get(i).type, hits.get(i).id));
		}
		return result;
	}

	private static int rank(Entry e, String q, String[] words) {
		if (e.key.equals(q)) {
			return 0;
		}
		if (e.key.startsWith(q)) {
			return 1;
		}
		boolean all = true;
		for (String w : words) {
			boolean found = false;
			for (String nameWord : e.words) {
				if (nameWord.startsWith(w)) {
					found = true;
					break;
				}
			}
			all &= found;
		}
		if (all) {
			return 2;
		}
		return e.key.contains(q) ? 3 : -1;
	}

	/**
	 * Lower case without accents, so "Bjork" finds "Björk".
	 */
	private static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
				.toLowerCase(Locale.ROOT);
	}

	private void loadIndex() {
		File file = FileManager.getFile(JCProperties.SEARCH_FILE);
		List<Entry> index = null;
		try {
			index = readDatabase();
		} catch (SQLException e) {
			Log.e(TAG, e);
		} catch (RuntimeException e) {
			Log.e(TAG, e);
		}
		if (index == null) {
			mIndex = readFile(file);
			return;
		}
		mIndex = index;
		try {
			writeFile(file, index);
		} catch (IOException e) {
			Log.e(TAG, e);
		}
	}

	private List<Entry> readDatabase() throws SQLException {
		DataBaseAdapter db = mJavaCore.getDataBaseAdapter();
		ArrayList<Entry> index = new ArrayList<Entry>();
		HashSet<Long> seen = new HashSet<Long>();
		for (Song song : db.getSongAdapter().select(null, 0, -1)) {
			add(index, seen, TYPE_SONG, song.getId(), song.getName());
		}
		for (Artist artist : db.getArtistAdapter().select(null, 0, -1)) {
			add(index, seen, TYPE_ARTIST, artist.getId(), artist.getName());
		}
		for (Album album : db.getAlbumAdapter().select(null, 0, -1)) {
			add(index, seen, TYPE_ALBUM, album.getId(), album.getName());
		}
		return index;
	}

	private static void add(List<Entry> index, HashSet<Long> seen, int type, Integer id, String name) {
		if (id != null && name != null && seen.add(((long) type << 32) | (id & 0xffffffffL))) {
			index.add(new Entry(type, id, name));
		}
	}

	/**
	 * Writes beside the file and renames over it, so two loads at once never mix their output.
	 */
	private static void writeFile(File file, List<Entry> index) throws IOException {
		File dir = file.getParentFile();
		dir.mkdirs();
		File tmp = File.createTempFile("search", ".tmp", dir);
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
			out.writeInt(index.size());
			for (Entry e : index) {
				out.writeByte(e.type);
				out.writeInt(e.id);
				out.writeUTF(e.name);
			}
			out.close();
			out = null;
			if (!tmp.renameTo(file)) {
				throw new IOException("unable to replace " + file.getAbsolutePath());
			}
		} finally {
			IOUtil.close(out);
			tmp.delete();
		}
	}

	/**
	 * The index saved by the last load, empty when there is none.
	 */
	private static List<Entry> readFile(File file) {
		ArrayList<Entry> index = new ArrayList<Entry>();
		if (!file.exists()) {
			return index;
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				int type = in.readByte();
				int id = in.readInt();
				index.add(new Entry(type, id, in.readUTF()));
			}
		} catch (IOException e) {
			Log.e(TAG, e);
			index.clear();
		} finally {
			IOUtil.close(in);
		}
		return index;
	}
}
