/*
 * Tests that reading a CSN JSON string with CdsModelReader produces a model of entities, elements
 * and types that match the JSON. Each test reads the shared CSN afresh through the read helper, so
 * no model state is shared between tests. The tests check element flags, enum defaults, nested and
 * arrayed types, and association targets that point at each other. They also check that doc text
 * depends on the reader config, and that a lookup of an unknown entity fails.
 */
package com.sap.cds.reflect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsEnumType;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

class CdsModelReaderTest {

	/**
	 * Books and Authors point at each other through associations, so the reader has to resolve a
	 * cycle of targets.
	 */
	static final String CSN = """
			{"definitions": {
			 "Books": {"kind": "entity", "elements": {
			   "ID": {"key": true, "type": "cds.Integer"},
			   "title": {"type": "cds.String", "notNull": true, "@title": "Title", "doc": "The title"},
			   "status": {"type": "cds.String", "enum": {"open": {}, "closed": {"val": "C"}}, "default": {"#": "closed"}},
			   "tags": {"items": {"type": "cds.String"}},
			   "address": {"elements": {"city": {"type": "cds.String"}}},
			   "author": {"type": "cds.Association", "target": "Authors", "keys": [{"ref": ["ID"]}]},
			   "note": {"type": "cds.String", "virtual": true}}},
			 "Authors": {"kind": "entity", "elements": {
			   "ID": {"key": true, "type": "cds.Integer"},
			   "books": {"type": "cds.Association", "target": "Books", "cardinality": {"max": "*"},
			             "on": [{"ref": ["books", "author", "ID"]}, "=", {"ref": ["ID"]}]}}}}}
			""";

	/**
	 * Only the second Config flag varies between tests; the first is always false.
	 */
	static CdsModel read(boolean readDocs) {
		return CdsModelReader.read(new CdsModelReader.Config(false, readDocs),
				new ByteArrayInputStream(CSN.getBytes(StandardCharsets.UTF_8)));
	}

	static CdsElement element(CdsStructuredType type, String name) {
		// A missing element ends the test with NoSuchElementException from orElseThrow, not with
		// an assertion failure.
		return type.findElement(name).orElseThrow();
	}

	@Test
	void readsEntitiesWithElementsAndTypes() {
		CdsModel model = read(false);
		CdsEntity books = model.getEntity("Books");

		// The expected list pins the order of elements to their order in the JSON.
		assertEquals(List.of("ID", "title", "status", "tags", "address", "author", "note"),
				books.elements().map(CdsElement::getName).toList());
		assertTrue(element(books, "ID").isKey());
		assertTrue(element(books, "title").isNotNull());
		assertTrue(element(books, "note").isVirtual());

		CdsElement status = element(books, "status");
		// The default {"#": "closed"} is resolved through the enum to the val of closed, which is
		// "C".
		assertEquals(Optional.of("C"), status.defaultValue());
		CdsEnumType<?> statusType = status.getType();
		assertEquals(List.of("open", "closed"), List.copyOf(statusType.enumerals().keySet()));
		// An enumeral with no val uses its own name as its value.
		assertEquals("open", statusType.enumerals().get("open").value());

		CdsArrayedType tags = element(books, "tags").getType();
		assertTrue(tags.getItemsType().isSimple());
		CdsStructuredType address = element(books, "address").getType();
		assertTrue(address.findElement("city").isPresent());

		CdsAssociationType author = element(books, "author").getType();
		CdsEntity authors = model.getEntity("Authors");
		// assertSame requires the target to be the same entity instance the model returns, not an
		// equal copy.
		assertSame(authors, author.getTarget());
		CdsAssociationType authorsBooks = element(authors, "books").getType();
		assertSame(books, authorsBooks.getTarget());
	}

	@Test
	void docOnlyWhenConfiguredAnnotationsAlways() {
		CdsElement title = element(read(false).getEntity("Books"), "title");
		assertEquals(Optional.empty(), title.getDoc());
		// The "@title" key appears as an annotation named "title" even when docs are off.
		assertEquals(List.of("title=Title"),
				title.annotations().map(a -> a.getName() + "=" + a.getValue()).toList());

		assertEquals(Optional.of("The title"), element(read(true).getEntity("Books"), "title").getDoc());
	}

	@Test
	void unknownEntityThrows() {
		// Publishers is not defined in the CSN.
		assertThrows(CdsException.class, () -> read(false).getEntity("Publishers"));
	}
}
