/*
 * Tests a row that fetches its data the first time it is needed, by running a select through a
 * supplied function. The function counts its calls in queries, which shows when a load happens.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Row;
import com.sap.cds.ql.cqn.CqnSelect;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class LazyRowImplTest {

	final AtomicInteger queries = new AtomicInteger();
	/**
	 * An empty select is enough because the query function ignores its argument.
	 */
	final CqnSelect select = new CqnSelect() {
	};

	LazyRowImpl lazyRow(Row... rows) {
		// Each load runs this function, which counts the call and returns the given rows.
		return LazyRowImpl.lazyRow(query -> {
			queries.incrementAndGet();
			return () -> List.of(rows);
		}, select);
	}

	@Test
	void loadsOnFirstAccessOnly() throws Exception {
		Map<String, Object> data = new HashMap<>(Map.of("title", "Dune", "author", Map.of("name", "Herbert")));
		LazyRowImpl row = lazyRow(new TestRow(data));

		assertFalse(row.isLoaded());
		// toJson before loading gives null and starts no query.
		assertNull(row.toJson());
		assertEquals(0, queries.get());

		assertEquals("Dune", row.get("title"));
		assertEquals("Herbert", row.getPath("author.name"));
		assertEquals("Dune", row.as(ProxyCreatorTest.Book.class).getTitle());
		// loadData returns a map equal to the row's data but not the same instance.
		Object copy = row.loadData();
		assertEquals(data, copy);
		assertNotSame(data, copy);
		assertEquals(data, new ObjectMapper().readValue(row.toJson(), Map.class));
		// All the reads above were served by a single query.
		assertEquals(1, queries.get());

		// An explicit load queries again even though the row is already loaded.
		row.load();
		assertEquals(2, queries.get());
	}

	@Test
	void twoRowsFailAndNoneGivesNull() {
		LazyRowImpl two = lazyRow(new TestRow(Map.of()), new TestRow(Map.of()));
		// Two result rows fail on first access, while no rows give null data.
		assertThrows(NonUniqueResultException.class, () -> two.get("title"));
		assertNull(lazyRow().loadData());
	}

	@Test
	void neverForRemoval() {
		LazyRowImpl row = lazyRow(new TestRow(Map.of()));
		assertFalse(row.isForRemoval());
		// Reports that it is not for removal and rejects any attempt to set it.
		assertThrows(UnsupportedOperationException.class, () -> row.forRemoval(true));
	}
}
