/*
 * Tests how the annotation properties of a CSN node become annotations with Java values. Names
 * lose their @, and properties that are not annotations are skipped. Annotations with null values
 * are left out, and UI annotations are read only when configured. Expression objects become CQN
 * values, and equal annotations share one instance. A tenant annotation passed in is appended
 * unless the node is tenant independent, and one reserved annotation fails the read.
 */
package com.sap.cds.reflect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.CdsException;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.impl.ElementRefImpl;
import com.sap.cds.reflect.CdsAnnotation;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CdsAnnotationReaderTest {

	/**
	 * No UI annotations and no docs.
	 */
	static final CdsModelReader.Config PLAIN = new CdsModelReader.Config(false, false);

	static final String NODE = """
			{"@title": "Book", "@UI.LineItem": [{"Value": "x"}], "@readonly": null,
			 "@calc": {"=": "price", "ref": ["price"]}, "@lone": {"=": "x"}, "@nested": {"a": [1, true]},
			 "type": "cds.String"}
			""";

	static JsonNode json(String json) throws Exception {
		return new ObjectMapper().readTree(json);
	}

	static Map<String, Object> byName(List<CdsAnnotation<?>> annotations) {
		Map<String, Object> byName = new LinkedHashMap<>();
		annotations.forEach(a -> byName.put(a.getName(), a.getValue()));
		return byName;
	}

	@Test
	void readsAnnotationsAsJavaValues() throws Exception {
		Map<String, Object> annotations = byName(CdsAnnotationReader.read(PLAIN, json(NODE)));

		// Order follows the node; PLAIN drops @UI.LineItem, and @readonly is dropped because its
		// value is null.
		assertEquals(List.of("title", "calc", "lone", "nested"), List.copyOf(annotations.keySet()));
		assertEquals("Book", annotations.get("title"));
		// An object with both = and ref becomes an element reference; with = alone it stays a
		// plain map.
		assertEquals(new ElementRefImpl(List.of("price")), annotations.get("calc"));
		assertEquals(Map.of("=", "x"), annotations.get("lone"));
		// Nested JSON arrays and objects become lists and maps of Java numbers and booleans.
		assertEquals(Map.of("a", List.of(1, true)), annotations.get("nested"));
	}

	@Test
	void uiAnnotationsOnlyWhenConfigured() throws Exception {
		Map<String, Object> annotations = byName(
				CdsAnnotationReader.read(new CdsModelReader.Config(true, false), json(NODE)));
		// The first Config flag turns on UI annotations, which keep their JSON shape as a list of
		// maps.
		assertEquals(List.of(Map.of("Value", "x")), annotations.get("UI.LineItem"));
	}

	@Test
	void tenantDiscriminatorFailsTheRead() {
		// @cds.java.tenant.discriminator on a node makes the read throw CdsException.
		assertThrows(CdsException.class, () -> CdsAnnotationReader.read(PLAIN,
				json("{\"@title\": \"Book\", \"@cds.java.tenant.discriminator\": true}")));
	}

	@SuppressWarnings("unchecked")
	@Test
	void tenantAnnotationGoesLastUnlessIndependent() throws Exception {
		CdsAnnotation<CqnElementRef> tenant = (CdsAnnotation<CqnElementRef>) CdsAnnotatableImpl.CdsAnnotationImpl
				.annotation("@tenant", new ElementRefImpl(List.of("tenant")));

		// When tenant independence is false, the supplied tenant annotation is appended after the
		// node's own ones.
		List<CdsAnnotation<?>> dependent = CdsAnnotationReader.read(PLAIN,
				json("{\"@cds.tenant.independent\": false, \"@title\": \"Book\"}"), tenant);
		assertEquals(List.of("cds.tenant.independent", "title", "tenant"),
				dependent.stream().map(CdsAnnotation::getName).toList());

		// When it is true, the tenant annotation is left off.
		List<CdsAnnotation<?>> independent = CdsAnnotationReader.read(PLAIN,
				json("{\"@cds.tenant.independent\": true, \"@title\": \"Book\"}"), tenant);
		assertEquals(List.of("cds.tenant.independent", "title"),
				independent.stream().map(CdsAnnotation::getName).toList());
	}

	@Test
	void equalAnnotationsShareOneInstance() throws Exception {
		CdsAnnotation<?> first = CdsAnnotationReader.read(PLAIN, json("{\"@nested\": {\"a\": [1]}}")).get(0);
		CdsAnnotation<?> second = CdsAnnotationReader.read(PLAIN, json("{\"@nested\": {\"a\": [1]}, \"x\": 1}")).get(0);
		// The second node has another property, yet its equal annotation is the same instance as
		// the first.
		assertSame(first, second);
	}
}
