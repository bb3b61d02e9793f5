/*
 * A Row that defers fetching its data until first use. load calls the supplier and caches the
 * result behind a loaded flag, and data() triggers that load, so the map view and most Row methods
 * delegate to the loaded row. lazyRow builds a supplier that runs a select and expects at most one
 * row.
 */
package com.sap.cds.impl;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;
import com.sap.cds.CdsData;
import com.sap.cds.CdsDataStore;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Row;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelect;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class LazyRowImpl extends ForwardingMap<String, Object> implements Row, Lazy {

	private final Supplier<Row> rowSupplier;

	/**
	 * This flag is kept apart from row because a query with no match stores null, and that result
	 * must not trigger another fetch.
	 */
	private boolean loaded;
	private Row row;

	public LazyRowImpl(Supplier<Row> rowSupplier) {
		this.rowSupplier = rowSupplier;
	}

	public static LazyRowImpl lazyRow(CdsDataStore dataStore, CqnSelect query) {
		return new LazyRowImpl(() -> {
			 List<Row> result = dataStore.execute(query).list();
			 // One row is returned as is; more than one throws; no rows gives null.
			 if(result.size() == 1) {
				 return result.get(0);
			 } else if (result.size() > 1) {
				 throw new NonUniqueResultException("Query for single-valued association returned multiple rows");
			 }
			 return null; // no matching row
		});
	}

	private Row data() {
		if (!loaded) {
			load();
		}
		return row;
	}

	@Override
	public String toJson() {
		// This reads the field directly without loading, so it returns null before the first
		// access.
		return row != null ? row.toJson() : null;
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	protected Map<String, Object> delegate() {
		return data();
	}

	@Override
	public <T> T as(Class<T> type) {
		return data().as(type);
	}

	@Override
	public void load() {
		// An explicit call runs the supplier again and replaces the cached row.
		row = rowSupplier.get();
		loaded = true;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public Object loadData() {
		Row data = data();
		// Returns a HashMap copy of the loaded row, or null when there was no match.
		return data != null ? Maps.newHashMap(data) : null;
	}

	@Override
	public StructuredType<?> ref() {
		return data().ref();
	}

	@Override
	public <T> T getPath(String path) {
		return data().getPath(path);
	}

	@Override
	public <T> T getPathOrDefault(String path, T defaultValue) {
		return data().getPathOrDefault(path, defaultValue);
	}

	@Override
	public <T> T putPath(String path, T value) {
		return data().putPath(path, value);
	}

	@Override
	public <T> T putPathIfAbsent(String path, T value) {
		return data().putPathIfAbsent(path, value);
	}

	@Override
	public boolean containsPath(String path) {
		return data().containsPath(path);
	}

	@Override
	public <T> T removePath(String path) {
		return data().removePath(path);
	}

	@Override
	public <T> T getMetadata(String key) {
		return data().getMetadata(key);
	}

	@Override
	public <T> T putMetadata(String key, T value) {
		return data().putMetadata(key, value);
	}

	@Override
	public boolean isForRemoval() {
		// lazy rows are never marked for removal
		return false;
	}

	@Override
	public CdsData forRemoval(boolean remove) {
		throw new UnsupportedOperationException();
	}

}
