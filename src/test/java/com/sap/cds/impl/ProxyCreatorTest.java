/*
 * Tests typed interface proxies over plain maps, made by Struct.access or CdsData.as. Getters and
 * setters read and write the caller's own map by property name, @CdsName renames the key, and
 * @CdsPath walks nested maps. Nested interfaces and lists of them come back as proxies. It also
 * checks the CdsData path helpers and that a raw collection getter is refused.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cds.CdsData;
import com.sap.cds.CdsException;
import com.sap.cds.Struct;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.CdsPath;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ProxyCreatorTest {

	public interface Book extends CdsData {
		String getTitle();

		void setTitle(String title);

		/**
		 * A fluent setter: the method name is the key, and the call returns the proxy itself.
		 */
		Book stock(int stock);

		/**
		 * Reads the author key even though the getter says writer.
		 */
		@CdsName("author")
		Author getWriter();

		/**
		 * Follows author and then name through the nested map.
		 */
		@CdsPath("author.name")
		String getAuthorName();

		@CdsName("author.name")
		String getFlatName();

		@CdsName("author.name")
		void setFlatName(String name);

		List<Chapter> getChapters();

		/**
		 * A row gives its ref as a TitleRef proxy; plain data gives null.
		 */
		TestRow.TitleRef ref();
	}

	/**
	 * Extends Map rather than CdsData, and the proxy still serves its getter.
	 */
	public interface Author extends Map<String, Object> {
		String getName();
	}

	public interface Chapter extends CdsData {
		String getTitle();
	}

	/**
	 * Its raw Collection getter makes Struct.access throw CdsException.
	 */
	public interface Shelf {
		@SuppressWarnings("rawtypes")
		Collection getBooks();
	}

	static Map<String, Object> book() {
		Map<String, Object> book = new HashMap<>();
		book.put("title", "Dune");
		// Nested values are mutable so that writes through the proxy can reach them.
		book.put("author", new HashMap<>(Map.of("name", "Herbert")));
		book.put("chapters", new ArrayList<>(List.of(new HashMap<>(Map.of("title", "One")))));
		return book;
	}

	@Test
	void readsAndWritesTheCallersMap() {
		Map<String, Object> data = book();
		Book book = Struct.access(data, Book.class);

		assertEquals("Dune", book.getTitle());
		book.setTitle("Dune Messiah");
		// The setter wrote into data itself.
		assertEquals("Dune Messiah", data.get("title"));
		assertSame(book, book.stock(3));
		assertEquals(3, data.get("stock"));
		assertEquals("Herbert", book.getWriter().getName());
		assertEquals("Herbert", book.getAuthorName());
		assertEquals("One", book.getChapters().get(0).getTitle());
		book.setFlatName("Frank");
		assertEquals("Frank", book.getFlatName());
		assertEquals("Herbert", book.getAuthorName());
	}

	@Test
	void dataMembersThroughTheProxy() {
		Map<String, Object> data = new HashMap<>(Map.of("title", "Dune"));
		Book book = CdsData.create(data).as(Book.class);

		// toJson, forRemoval and equals come from CdsData through the proxy, and the proxy is
		// equal to the raw map.
		assertEquals("{\"title\":\"Dune\"}", book.toJson());
		assertFalse(book.isForRemoval());
		assertSame(book, book.forRemoval());
		assertTrue(book.isForRemoval());
		assertEquals(book, book);
		assertEquals(book, data);
	}

	@Test
	void pathsIntoNestedMaps() {
		Map<String, Object> data = new HashMap<>();
		CdsData cdsData = CdsData.create(data);

		// putPath creates the missing author and address maps.
		cdsData.putPath("author.address.city", "Tacoma");
		assertEquals(Map.of("address", Map.of("city", "Tacoma")), data.get("author"));
		assertEquals("Tacoma", cdsData.getPath("author.address.city"));
		// putPathIfAbsent keeps the existing value and returns it.
		assertEquals("Tacoma", cdsData.putPathIfAbsent("author.address.city", "Seattle"));
		assertEquals("Tacoma", cdsData.getPath("author.address.city"));
		assertTrue(cdsData.containsPath("author.address"));
		assertFalse(cdsData.containsPath("author.name.first"));
		// A path that goes on past a String value gives null instead of failing.
		assertNull(cdsData.getPath("author.address.city.zip"));
		assertEquals("none", cdsData.getPathOrDefault("author.name", "none"));
		assertEquals("Tacoma", cdsData.removePath("author.address.city"));
		// Removing the last key leaves the emptied address map in place.
		assertEquals(Map.of(), cdsData.getPath("author.address"));
	}

	@Test
	void rawCollectionGetterFails() {
		assertThrows(CdsException.class, () -> Struct.access(new HashMap<>(), Shelf.class));
	}

	@Test
	void refOfARowIsAProxyOfItsDeclaredType() {
		// TestRow returns a TitleRefImpl, read here through TitleRef.
		assertEquals("ref to title", new TestRow(book()).as(Book.class).ref().title());
		assertNull(CdsData.create(book()).as(Book.class).ref());
	}
}
