/*
 * Tests reading one association or composition element from CSN into an association type. A shared
 * CdsModelBuilder supplies the targets, so their identity can be checked. A handler on the
 * reader's logger collects the warnings. The cases cover managed keys, on conditions with sealed
 * literals, cardinality defaults, inline and named target aspects, docs and unknown properties.
 */
package com.sap.cds.reflect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.ql.impl.ElementRefImpl;
import com.sap.cds.ql.impl.ExpressionImpl;
import com.sap.cds.ql.impl.LiteralImpl;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsAssociationType.Cardinality;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.StructuredTypeResolver;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

class CdsAssociationReaderTest {

	final CdsModelBuilder model = new CdsModelBuilder();
	final List<String> logged = new ArrayList<>();
	/**
	 * Warnings logged under this name, or under a child of it, reach the handler.
	 */
	final Logger logger = Logger.getLogger(CdsAssociationReader.class.getName());
	final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			// Keeps the message text, and tests check substrings of it.
			logged.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@BeforeEach
	void listen() {
		logger.addHandler(handler);
	}

	@AfterEach
	void stopListening() {
		// java.util.logging loggers are global, so without this, handlers from earlier tests would
		// stay attached and fill old lists.
		logger.removeHandler(handler);
	}

	CdsAssociationType read(boolean readDocs, String csn) throws Exception {
		// Reads the element at Books.author and builds it; the second Config flag turns on docs.
		return new CdsAssociationReader(new CdsModelReader.Config(false, readDocs), model, new StructuredTypeResolver())
				.read("Books.author", new ObjectMapper().readTree(csn)).build();
	}

	static List<String> cardinality(CdsAssociationType association) {
		Cardinality c = association.getCardinality();
		// In order: source max, target min, target max.
		return List.of(c.getSourceMax(), c.getTargetMin(), c.getTargetMax());
	}

	@Test
	void readsManagedAssociation() throws Exception {
		CdsAssociationType author = read(false, """
				{"type": "cds.Association", "target": "Authors",
				 "keys": [{"ref": ["ID"]}, {"ref": ["ID"]}, {"ref": ["address", "city"]}]}""");

		// The target is the same instance the shared model builder builds for Authors.
		assertSame(model.getEntity("Authors").build(), author.getTarget());
		// The duplicate ID key appears once, and the path key address.city is kept but logged, so
		// three keys give two refs.
		assertEquals(List.of(new ElementRefImpl(List.of("ID")), new ElementRefImpl(List.of("address", "city"))),
				author.refs().toList());
		// A managed association has no on condition.
		assertEquals(Optional.empty(), author.onCondition());
		assertEquals(1, logged.size());
		assertTrue(logged.get(0).contains("has a path as key 'address.city'"), logged.get(0));
	}

	@Test
	void readsUnmanagedAssociationWithSealedLiterals() throws Exception {
		CdsAssociationType books = read(false, """
				{"type": "cds.Association", "target": "Books", "keys": [{"ref": ["ID"]}],
				 "on": [{"ref": ["books", "ID"]}, "=", {"ref": ["ID"]}, "and", {"ref": ["status"]}, "=", {"val": "open"},
				        "and", {"xpr": [{"ref": ["stock"]}, ">", {"val": 0}]}]}""");

		// With an on condition present, the keys give no refs.
		assertEquals(List.of(), books.refs().toList());
		List<Object> tokens = ((ExpressionImpl) books.onCondition().orElseThrow()).tokens();
		// Literals come back sealed, also inside the nested xpr, while refs and operators pass
		// through unchanged.
		assertEquals(List.of(new ElementRefImpl(List.of("books", "ID")), "=", new ElementRefImpl(List.of("ID")), "and",
				new ElementRefImpl(List.of("status")), "=", new LiteralImpl<>("open", true), "and",
				new ExpressionImpl(List.of(new ElementRefImpl(List.of("stock")), ">", new LiteralImpl<>(0, true)))),
				tokens);
	}

	@Test
	void cardinalityDefaults() throws Exception {
		// With no cardinality, a composition's source max is 1 and an association's is *; the
		// target is 0 to 1 for both.
		assertEquals(List.of("1", "0", "1"), cardinality(read(false, "{\"type\": \"cds.Composition\"}")));
		assertEquals(List.of("*", "0", "1"), cardinality(read(false, "{\"type\": \"cds.Association\"}")));
		// A given max changes only the target max, while src and min override their own defaults.
		assertEquals(List.of("1", "0", "*"),
				cardinality(read(false, "{\"type\": \"cds.Association\", \"cardinality\": {\"max\": \"*\"}}")));
		assertEquals(List.of("*", "1", "*"), cardinality(read(false,
				"{\"type\": \"cds.Association\", \"cardinality\": {\"src\": \"*\", \"min\": \"1\", \"max\": \"*\"}}")));
		// None of these cardinalities logs a warning.
		assertEquals(List.of(), logged);
	}

	@Test
	void compositionSourceMaxDoesNotDependOnPropertyOrder() throws Exception {
		// A composition's source max stays 1 whether type comes before or after cardinality in the
		// JSON.
		assertEquals(List.of("1", "0", "1"),
				cardinality(read(false, "{\"type\": \"cds.Composition\", \"cardinality\": {\"max\": \"1\"}}")));
		assertEquals(List.of("1", "0", "1"),
				cardinality(read(false, "{\"cardinality\": {\"max\": \"1\"}, \"type\": \"cds.Composition\"}")));
	}

	@Test
	void targetAspectInlineOrNamed() throws Exception {
		CdsStructuredType inline = read(false, """
				{"type": "cds.Composition", "targetAspect": {"elements": {"text": {"type": "cds.String"}}}}""")
				.getTargetAspect().orElseThrow();
		// An inline aspect is built from its own elements.
		assertEquals(List.of("text"), inline.elements().map(CdsElement::getName).toList());

		CdsStructuredType named = read(false, "{\"type\": \"cds.Composition\", \"targetAspect\": \"Notes\"}")
				.getTargetAspect().orElseThrow();
		// A named aspect is looked up in the model builder and is the same instance it builds.
		assertSame(model.getAspect("Notes").build(), named);
	}

	@Test
	void docOnlyWhenConfiguredAndUnknownPropertiesLogged() throws Exception {
		String csn = "{\"type\": \"cds.Association\", \"doc\": \"Who wrote it\", \"foo\": 1, \"cardinality\": {\"bar\": 1}}";
		// doc is read only when the second Config flag is set.
		assertEquals(Optional.empty(), read(false, csn).getDoc());
		assertEquals(Optional.of("Who wrote it"), read(true, csn).getDoc());
		// Four warnings in all; the first two name foo and then bar, which sits inside
		// cardinality.
		assertEquals(4, logged.size());
		assertTrue(logged.get(0).contains("unrecognized property 'foo'"), logged.get(0));
		assertTrue(logged.get(1).contains("unrecognized property 'bar'"), logged.get(1));
	}
}
