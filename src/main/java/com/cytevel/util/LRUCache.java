package com.cytevel.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps at most capacity entries. Reading an entry makes it the most recent one, and the least
 * recent entry is pushed out by a put over capacity, after it has been handed to onRemove.
 * Used from the UI thread and the artwork decoding thread, so every method is synchronized.
 */
public class LRUCache<K, V> {

	private final LinkedHashMap<K, V> mMap;

	public LRUCache(final int capacity) {
		// Access order, so get moves an entry to the recent end.
		mMap = new LinkedHashMap<K, V>(capacity + 1, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				if (size() > capacity) {
					onRemove(eldest);
					return true;
				}
				return false;
			}
		};
	}

	public synchronized V get(K key) {
		return mMap.get(key);
	}

	public synchronized void put(K key, V value) {
		mMap.put(key, value);
	}

	/**
	 * Returns a copy, so the caller can walk it while other threads use the cache. Walking it
	 * does not change the recency order.
	 */
	public synchronized List<Map.Entry<K, V>> getAll() {
		return new ArrayList<Map.Entry<K, V>>(mMap.entrySet());
	}

	/**
	 * Called for each entry pushed out, while it is still in the cache. Does nothing here.
	 */
	protected void onRemove(Map.Entry<K, V> eldest) {
	}
}
