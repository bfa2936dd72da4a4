/*
 * Keeps entries in an access-ordered LinkedHashMap, so iteration starts at the least recently used
 * entry. put trims from that end, and every removal goes through the overridable entryRemoved
 * hook.
 */
package com.talrivan.manku.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least recently used cache of at most maxSize entries. entryRemoved is called for each entry that
 * is evicted, replaced or cleared.
 */
public class LruCache<K, V> {

	private final int maxSize;
	/**
	 * Access order (the true) makes both get and put move an entry to the end, which changes the
	 * map; that is why get is synchronized too.
	 */
	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true);

	public LruCache(int maxSize) {
		this.maxSize = maxSize;
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized V put(K key, V value) {
		V previous = map.put(key, value);
		if (previous != null) {
			entryRemoved(false, key, previous, value);
		}
		// drop the least recently used entries
		Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
		// Each put adds at most one entry, so this loop removes at most one; with maxSize 0 it
		// removes the entry just put.
		while (map.size() > maxSize && it.hasNext()) {
			Map.Entry<K, V> eldest = it.next();
			it.remove();
			entryRemoved(true, eldest.getKey(), eldest.getValue(), null);
		}
		return previous;
	}

	public synchronized boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public synchronized void evictAll() {
		Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<K, V> e = it.next();
			it.remove();
			entryRemoved(true, e.getKey(), e.getValue(), null);
		}
	}

	protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
	}
}
