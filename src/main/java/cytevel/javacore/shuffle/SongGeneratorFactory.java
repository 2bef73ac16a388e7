package cytevel.javacore.shuffle;

import cytevel.javacore.models.Song;

/**
 * Hands out the one smart shuffle generator that holds the mood map, and the "songs like this"
 * generators built on it.
 */
public final class SongGeneratorFactory {

	private static CytevelGenerator sGenerator;

	private SongGeneratorFactory() {
	}

	/**
	 * The shared smart shuffle generator, never null. It stays the same object until clear.
	 */
	public static synchronized NextSongGenerator newInstinctiveGenerator() {
		if (sGenerator == null) {
			sGenerator = new CytevelGenerator();
		}
		return sGenerator;
	}

	/**
	 * A generator giving the seed and then the songs like it.
	 */
	public static NextSongGenerator newInstinctiveSongShuffle(Song seed) {
		return new FetchNextSongListGenerator(seed, (CytevelGenerator) newInstinctiveGenerator());
	}

	/**
	 * Drops the shared generator; the next one starts empty until loaded again.
	 */
	public static synchronized void clear() {
		sGenerator = null;
	}
}
