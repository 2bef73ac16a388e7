package cytevel.javacore.search;

import cytevel.javacore.JavaCore;

/**
 * Creates search engines by kind.
 */
public final class SearchFactory {

	private SearchFactory() {
	}

	/**
	 * @param type 1, the index of song titles, artist names and album names, the only kind
	 */
	public static SearchManager createSearchEngine(JavaCore core, int type) {
		return new SearchManager(core);
	}
}
