package cytevel.javacore.search;

import cytevel.javacore.JavaCore;

/**
 * Creates search engines by kind.
 */
public final class SearchFactory {

	private SearchFactory() {
	}

	/**
	 * @param type 1, the index of song titles, artist names and album names
	 */
	public static SearchManager createSearchEngine(JavaCore core, int type) {
		if (type != 1) {
			throw new IllegalArgumentException("unknown search engine type " + type);
		}
		return new SearchManager(core);
	}
}
