package com.cysato.android;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache that holds up to maxSize (as measured by sizeOf) and drops the least recently used
 * entries first.
 */
class LruCache<K, V> {
	private final LinkedHashMap<K, V> map;
	private final int maxSize;
	private int size;

	public LruCache(int maxSize) {
		this.maxSize = maxSize;
		this.map = new LinkedHashMap<K, V>(16, 0.75f, true);
	}

	// the size of one entry; 1 unless overridden
	protected int sizeOf(K key, V value) {
		return 1;
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public synchronized V put(K key, V value) {
		V previous = map.put(key, value);
		size += sizeOf(key, value);
		if (previous != null) size -= sizeOf(key, previous);
		Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
		while (size > maxSize && it.hasNext()) {
			Map.Entry<K, V> eldest = it.next();
			size -= sizeOf(eldest.getKey(), eldest.getValue());
			it.remove();
		}
		return previous;
	}
}
