package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One map shared by the whole program, safe to use from any thread. */
public class MemoryStore {

	private static final Map<String, Object> STORE = new ConcurrentHashMap<>();

	public static Object get(String key) {
		return STORE.get(key);
	}

	public static void add(String key, Object value) {
		STORE.put(key, value);
	}

	public static void delete(String key) {
		STORE.remove(key);
	}
}
