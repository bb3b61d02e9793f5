/*
 * Every plain map call is forwarded to the wrapped map, and dot-path access is added on top. Each
 * path method splits the path at dots, resolves all keys but the last through parent, then acts on
 * the last key in that map. Metadata and the removal flag are fields beside the data, so they are
 * not entries of the map and are left out of toJson.
 */
package com.sap.cds.impl;

import com.google.common.collect.ForwardingMap;
import com.sap.cds.CdsData;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.util.DataUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The data class over a caller's map; it does not copy the map.
 */
public class CdsDataImpl extends ForwardingMap<String, Object> implements CdsData {

	private final Map<String, Object> data;
	/**
	 * Each wrapper has its own metadata, even when two wrappers share one data map.
	 */
	private final Map<String, Object> metadata = new HashMap<>();
	private boolean forRemoval;

	public CdsDataImpl(Map<String, Object> data) {
		this.data = data;
	}

	@Override
	protected Map<String, Object> delegate() {
		return data;
	}

	@Override
	public String toJson() {
		return Jsonizer.json(data);
	}

	@Override
	public <T> T as(Class<T> type) {
		return ProxyCreator.createProxy(this, type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getPath(String path) {
		return (T) DataUtils.getPath(data, path.split("\\."));
	}

	@Override
	public <T> T getPathOrDefault(String path, T defaultValue) {
		// containsPath is tested first, so a key that is present with a null value returns null
		// rather than the default.
		return containsPath(path) ? getPath(path) : defaultValue;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T putPath(String path, T value) {
		String[] ids = path.split("\\.");
		// Missing maps on the way are created first. For example, putPath("author.name", x) on an
		// empty map adds author as a new HashMap that holds name.
		return (T) parent(ids, true).put(ids[ids.length - 1], value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T putPathIfAbsent(String path, T value) {
		String[] ids = path.split("\\.");
		return (T) parent(ids, true).putIfAbsent(ids[ids.length - 1], value);
	}

	@Override
	public boolean containsPath(String path) {
		String[] ids = path.split("\\.");
		Map<String, Object> parent = parent(ids, false);
		// A missing or non-map value on the way gives a null parent, so the path counts as absent
		// rather than failing.
		return parent != null && parent.containsKey(ids[ids.length - 1]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T removePath(String path) {
		String[] ids = path.split("\\.");
		Map<String, Object> parent = parent(ids, false);
		return parent != null ? (T) parent.remove(ids[ids.length - 1]) : null;
	}

	/**
	 * The map that holds the last key of the path; with {@code create}, maps missing on the way
	 * are made.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> parent(String[] ids, boolean create) {
		// containsPath and removePath must not add maps as a side effect, so they look up the
		// parent without creating anything.
		if (!create) {
			Object parent = DataUtils.getPath(data, Arrays.copyOf(ids, ids.length - 1));
			return parent instanceof Map ? (Map<String, Object>) parent : null;
		}
		Map<String, Object> map = data;
		for (int i = 0; i < ids.length - 1; i++) {
			// HashMap's computeIfAbsent also replaces a null value with a new map. A non-map value
			// on the way makes this cast throw ClassCastException.
			map = (Map<String, Object>) map.computeIfAbsent(ids[i], k -> new HashMap<>());
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getMetadata(String key) {
		return (T) metadata.get(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T putMetadata(String key, T value) {
		return (T) metadata.put(key, value);
	}

	@Override
	public boolean isForRemoval() {
		return forRemoval;
	}

	@Override
	public CdsData forRemoval(boolean remove) {
		this.forRemoval = remove;
		return this;
	}
}
