package com.sap.cds;

import com.sap.cds.impl.CdsDataImpl;

import java.util.Map;

/**
 * A data map with access by path: a path is dot-separated keys into nested maps, such as
 * {@code "author.name"}.
 */
public interface CdsData extends Map<String, Object>, JSONizable {

	/**
	 * Wraps the given map without copying it, so writes reach the caller's map.
	 */
	static CdsData create(Map<String, Object> data) {
		return new CdsDataImpl(data);
	}

	<T> T as(Class<T> type);

	<T> T getPath(String path);

	<T> T getPathOrDefault(String path, T defaultValue);

	<T> T putPath(String path, T value);

	<T> T putPathIfAbsent(String path, T value);

	boolean containsPath(String path);

	<T> T removePath(String path);

	<T> T getMetadata(String key);

	<T> T putMetadata(String key, T value);

	boolean isForRemoval();

	CdsData forRemoval(boolean remove);

	default CdsData forRemoval() {
		return forRemoval(true);
	}
}
