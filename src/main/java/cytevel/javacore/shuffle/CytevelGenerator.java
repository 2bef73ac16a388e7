package cytevel.javacore.shuffle;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.utils.IOUtil;
import cytevel.javacore.utils.PSPair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The smart shuffle, driven by the mood map of the service. The map holds one pair per mood: its
 * relations (mood id to weight) and the local ids of its songs. The relations of a mood are read
 * as a vector, and two moods are alike when their vectors point the same way. The next song comes
 * from a mood chosen with a chance that grows with its likeness to the moods of the current song.
 * Moods are compared only by their vectors because the list keeps no mood ids: moods without a
 * local song are dropped, so list positions need not match the service's mood order.
 */
public class CytevelGenerator implements NextSongGenerator {

	private static final String TAG = "CytevelGenerator";

	/** Compared with == by the controls menu, so it must stay this literal */
	private static final String LISTEN_TYPE = "smart shuffle";

	/** At most this many recently played songs are avoided by the next pick */
	private static final int RECENT_SIZE = 25;

	/** Picks tried before a fetch gives up on song ids that no longer resolve */
	private static final int MAX_PICKS = 10;

	/** Candidates fetched for the two similar songs, some of which may no longer resolve */
	private static final int SIMILAR_CANDIDATES = 8;

	public interface OnSimilarSongsListener {

		/**
		 * @param similar two songs, either of which may be null
		 */
		public void onReady(Song[] similar);
	}

	/**
	 * Immutable snapshot of a mood map and what is derived from it, swapped as a whole when a new
	 * map arrives.
	 */
	private static final class MoodMap {
		final ArrayList<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> mMoods;
		/** Every song id once, in the order of the moods */
		final ArrayList<Integer> mAllSongs;
		/** Song id to the positions of its moods */
		final HashMap<Integer, ArrayList<Integer>> mSongMoods;
		/** Likeness of every two moods, from 0 to 1 */
		final double[][] mLikeness;

		MoodMap(List<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> moods) {
			mMoods = new ArrayList<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>>(moods);
			mSongMoods = new HashMap<Integer, ArrayList<Integer>>();
			LinkedHashSet<Integer> all = new LinkedHashSet<Integer>();
			int n = mMoods.size();
			for (int i = 0; i < n; i++) {
				for (Integer id : mMoods.get(i).getSecond()) {
					all.add(id);
					ArrayList<Integer> own = mSongMoods.get(id);
					if (own == null) {
						own = new ArrayList<Integer>();
						mSongMoods.put(id, own);
					}
					if (!own.contains(i)) {
						own.add(i);
					}
				}
			}
			mAllSongs = new ArrayList<Integer>(all);
			mLikeness = new double[n][n];
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < n; j++) {
					mLikeness[i][j] = i == j ? 1.0 : likeness(mMoods.get(i).getFirst(),
							mMoods.get(j).getFirst());
				}
			}
		}
	}

	private volatile MoodMap mMoodMap = new MoodMap(
			new ArrayList<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>>());
	private volatile JavaCore mJavaCore;
	private Song mCurrentSong;
	private final LinkedList<Integer> mRecent = new LinkedList<Integer>();
	private final Random mRandom = new Random();

	CytevelGenerator() {
	}

	/**
	 * Loads the mood map saved by serialize. A missing or unreadable file leaves the map empty.
	 */
	public void initShuffleFromFile(JavaCore core) {
		mJavaCore = core;
		File file = FileManager.getFile(JCProperties.MOODMAP_FILE);
		if (!file.exists()) {
			return;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
			@SuppressWarnings("unchecked")
			List<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> moods = (List<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>>) in
					.readObject();
			mMoodMap = new MoodMap(moods);
		} catch (IOException e) {
			Log.e(TAG, e);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, e);
		} finally {
			IOUtil.close(in);
		}
	}

	/**
	 * Replaces the mood map with the one the service sent.
	 */
	public void initShuffleServerMoodMap(List<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> moods,
			JavaCore core) {
		mJavaCore = core;
		mMoodMap = new MoodMap(moods);
	}

	/**
	 * Saves the mood map for the next start. The file is written beside its place and renamed
	 * over it, so a reader never sees half of it.
	 */
	public void serialize() throws IOException {
		File file = FileManager.getFile(JCProperties.MOODMAP_FILE);
		File dir = file.getParentFile();
		dir.mkdirs();
		File tmp = File.createTempFile("moodmap", ".tmp", dir);
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
			out.writeObject(mMoodMap.mMoods);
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
	 * True when a mood map with at least one mood is loaded.
	 */
	@Override
	public boolean isValid() {
		return !mMoodMap.mMoods.isEmpty();
	}

	/**
	 * Ids of every song in the mood map, each once, always in the same order.
	 */
	public ArrayList<Integer> getAllSongs() {
		return new ArrayList<Integer>(mMoodMap.mAllSongs);
	}

	public boolean isSongInMood(Song song) {
		return song != null && song.getId() != null
				&& mMoodMap.mSongMoods.containsKey(song.getId());
	}

	/**
	 * Hands two songs like the current one to the listener, on a thread of its own.
	 */
	public void getSimilarSongs(final OnSimilarSongsListener listener) {
		final Song current;
		synchronized (this) {
			current = mCurrentSong;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				Song[] similar = new Song[2];
				if (current != null && current.getId() != null) {
					try {
						List<Song> songs = fetchSongs(likeIds(mMoodMap, current.getId(),
								SIMILAR_CANDIDATES));
						for (int i = 0; i < similar.length && i < songs.size(); i++) {
							similar[i] = songs.get(i);
						}
					} catch (SQLException e) {
						Log.e(TAG, e);
					}
				}
				listener.onReady(similar);
			}
		}, TAG).start();
	}

	/**
	 * The seed followed by the songs of the moods most like its own, most alike first.
	 */
	List<Song> getSongsLike(Song seed) throws SQLException {
		List<Song> songs = new ArrayList<Song>();
		if (seed != null) {
			songs.add(seed);
			if (seed.getId() != null) {
				songs.addAll(fetchSongs(likeIds(mMoodMap, seed.getId(), 0)));
			}
		}
		return songs;
	}

	/**
	 * Fetches the next song on a thread of its own. Ids that no longer resolve are skipped; null is
	 * handed on only when no song can be found.
	 */
	@Override
	public void getNextSong(boolean bForced, final SongFetchedListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Song song = null;
				try {
					MoodMap map = mMoodMap;
					for (int i = 0; i < MAX_PICKS && song == null; i++) {
						Integer id = pickNextId(map);
						if (id == null) {
							break;
						}
						song = fetchSong(id);
					}
				} catch (SQLException e) {
					Log.e(TAG, e);
				}
				if (song != null) {
					setCurrentSong(song);
				}
				listener.onSongReady(song);
			}
		}, TAG).start();
	}

	@Override
	public synchronized void setCurrentSong(Song song) {
		mCurrentSong = song;
		if (song != null && song.getId() != null) {
			mRecent.remove(song.getId());
			mRecent.addLast(song.getId());
			int limit = Math.max(1, Math.min(RECENT_SIZE, mMoodMap.mAllSongs.size() / 2));
			while (mRecent.size() > limit) {
				mRecent.removeFirst();
			}
		}
	}

	/**
	 * With no current song, a random song of the mood map becomes the one to start with.
	 */
	@Override
	public synchronized Song getCurrentSong() {
		MoodMap map = mMoodMap;
		for (int i = 0; i < MAX_PICKS && mCurrentSong == null && !map.mAllSongs.isEmpty(); i++) {
			try {
				Song song = fetchSong(map.mAllSongs.get(mRandom.nextInt(map.mAllSongs.size())));
				if (song != null) {
					setCurrentSong(song);
				}
			} catch (SQLException e) {
				Log.e(TAG, e);
				break;
			}
		}
		return mCurrentSong;
	}

	/**
	 * The player keeps its own history.
	 */
	@Override
	public Song getPrevSong() {
		return null;
	}

	@Override
	public String getListenType() {
		return LISTEN_TYPE;
	}

	/**
	 * Forgets the recently played songs.
	 */
	@Override
	public synchronized void regenerate() {
		mRecent.clear();
	}

	/**
	 * The smart shuffle never ends.
	 */
	@Override
	public boolean isLastElement() {
		return false;
	}

	/**
	 * Chooses a mood by its likeness to the moods of the current song, then a song of it. Songs
	 * played lately are avoided while any other song can be chosen, and the current song is never
	 * chosen while there is another.
	 */
	private synchronized Integer pickNextId(MoodMap map) {
		if (map.mAllSongs.isEmpty()) {
			return null;
		}
		Integer current = mCurrentSong == null ? null : mCurrentSong.getId();
		double[] weights = moodWeights(map, current == null ? null : map.mSongMoods.get(current));
		for (int pass = 0; pass < 2; pass++) {
			double[] w = weights.clone();
			for (int mood = pickWeighted(w); mood >= 0; mood = pickWeighted(w)) {
				ArrayList<Integer> candidates = new ArrayList<Integer>();
				for (Integer id : map.mMoods.get(mood).getSecond()) {
					if (!id.equals(current) && (pass > 0 || !mRecent.contains(id))) {
						candidates.add(id);
					}
				}
				if (!candidates.isEmpty()) {
					return candidates.get(mRandom.nextInt(candidates.size()));
				}
				w[mood] = 0;
			}
		}
		// only the current song is left
		return map.mAllSongs.get(mRandom.nextInt(map.mAllSongs.size()));
	}

	/**
	 * Index drawn with a chance proportional to its weight, -1 when every weight is 0.
	 */
	private int pickWeighted(double[] w) {
		double total = 0;
		for (double d : w) {
			total += d;
		}
		if (total <= 0) {
			return -1;
		}
		double r = mRandom.nextDouble() * total;
		int last = -1;
		for (int i = 0; i < w.length; i++) {
			if (w[i] > 0) {
				last = i;
				r -= w[i];
				if (r < 0) {
					return i;
				}
			}
		}
		return last;
	}

	/**
	 * Weight of every mood as the next one: its best likeness to the given moods, or 1 for all when
	 * no moods are given.
	 */
	private static double[] moodWeights(MoodMap map, List<Integer> own) {
		int n = map.mMoods.size();
		double[] w = new double[n];
		for (int j = 0; j < n; j++) {
			if (own == null) {
				w[j] = 1;
			} else {
				for (int i : own) {
					w[j] = Math.max(w[j], map.mLikeness[i][j]);
				}
			}
		}
		return w;
	}

	/**
	 * Ids of the songs sharing a mood with the song or in a mood like its own, most alike first,
	 * without the song itself. A limit of 0 gives all of them.
	 */
	private static ArrayList<Integer> likeIds(MoodMap map, Integer songId, int limit) {
		LinkedHashSet<Integer> ids = new LinkedHashSet<Integer>();
		ArrayList<Integer> own = map.mSongMoods.get(songId);
		if (own != null) {
			final double[] w = moodWeights(map, own);
			Integer[] order = new Integer[w.length];
			for (int i = 0; i < order.length; i++) {
				order[i] = i;
			}
			// a stable sort, so equally alike moods keep their order
			Arrays.sort(order, new Comparator<Integer>() {

				@Override
				public int compare(Integer a, Integer b) {
					return Double.compare(w[b], w[a]);
				}
			});
			for (Integer mood : order) {
				if (w[mood] <= 0) {
					break;
				}
				for (Integer id : map.mMoods.get(mood).getSecond()) {
					if (!id.equals(songId)) {
						ids.add(id);
						if (limit > 0 && ids.size() >= limit) {
							return new ArrayList<Integer>(ids);
						}
					}
				}
			}
		}
		return new ArrayList<Integer>(ids);
	}

	/**
	 * Cosine of the angle between two relation vectors, 0 when either is empty or they point away.
	 */
	private static double likeness(HashMap<Integer, Float> a, HashMap<Integer, Float> b) {
		double dot = 0, na = 0, nb = 0;
		for (Map.Entry<Integer, Float> e : a.entrySet()) {
			double v = e.getValue();
			na += v * v;
			Float other = b.get(e.getKey());
			if (other != null) {
				dot += v * other;
			}
		}
		for (Float v : b.values()) {
			nb += v * v;
		}
		if (na == 0 || nb == 0) {
			return 0;
		}
		return Math.max(0, dot / Math.sqrt(na * nb));
	}

	private Song fetchSong(Integer id) throws SQLException {
		List<Song> songs = fetchSongs(Collections.singletonList(id));
		return songs.isEmpty() ? null : songs.get(0);
	}

	/**
	 * The songs of the ids, in the order of the ids; ids with no song are left out.
	 */
	private List<Song> fetchSongs(List<Integer> ids) throws SQLException {
		List<Song> result = new ArrayList<Song>();
		JavaCore core = mJavaCore;
		if (core == null || ids.isEmpty()) {
			return result;
		}
		HashMap<Integer, Song> byId = new HashMap<Integer, Song>();
		for (Song song : core.getDataBaseAdapter().getSongAdapter().select(ids, null)) {
			byId.put(song.getId(), song);
		}
		for (Integer id : ids) {
			Song song = byId.get(id);
			if (song != null) {
				result.add(song);
			}
		}
		return result;
	}
}
