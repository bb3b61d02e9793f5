/*
 * Tests the model builders directly, without reading CSN. It covers elements with a type, a key
 * flag and a calculated value, managed and unmanaged association types, copying an element, and a
 * default given by an enum symbol name.
 */
package com.sap.cds.reflect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.ElementRefImpl;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsSimpleType;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

class CdsBuildersTest {

	@Test
	void buildsElementsAndAssociationTypes() {
		CdsSimpleType decimal = new CdsSimpleTypeBuilder("cds.Decimal").build();
		CqnValue calculation = new ElementRefImpl(List.of("price"));
		// The type is given as a built instance here, while other tests pass a type builder.
		CdsElementDefinition price = CdsElementBuilder.<CdsSimpleType>element("price").type(decimal).isKey(true)
				.value(calculation).build();
		assertEquals("price", price.getName());
		assertSame(decimal, price.getType());
		assertTrue(price.isKey());
		assertEquals(Optional.of(calculation), price.getExpression());

		CdsEntityBuilder authors = new CdsEntityBuilder("Authors");
		// A managed association takes a target builder and a set of key refs; the cardinality's
		// first value is the source max, as the assert below shows.
		CdsAssociationTypeBuilder managed = CdsAssociationTypeBuilder.managed(List.of(), authors,
				Set.of(new ElementRefImpl(List.of("ID"))), CdsAssociationTypeBuilder.CardinalityImpl.create("*", "0", "1"),
				false, null, null);
		CdsAssociationType author = managed.build();
		// build caches, so each call returns the same type.
		assertSame(author, managed.build());
		// The target builder builds the same entity that the association reports.
		assertSame(authors.build(), author.getTarget());
		assertEquals("*", author.getCardinality().getSourceMax());
		// An association type has no name; cds.Association is its qualifier and TYPE its kind.
		assertEquals("cds.Association", author.getQualifier());
		assertNull(author.getName());
		assertEquals(CdsKind.TYPE, author.getKind());

		CdsEntity books = new CdsEntityBuilder("Books").build();
		// Here the target is an already built entity, and true makes the association a
		// composition.
		CdsAssociationType unmanaged = CdsAssociationTypeBuilder.unmanaged(List.of(), books,
				CdsAssociationTypeBuilder.CardinalityImpl.create("1", "0", "*"), true, null, null, null).build();
		assertSame(books, unmanaged.getTarget());
		assertTrue(unmanaged.isComposition());
	}

	@Test
	void elementWithoutTypeFails() {
		// Without a type, build throws NullPointerException.
		assertThrows(NullPointerException.class, () -> CdsElementBuilder.element("price").build());
	}

	@Test
	void copyKeepsEverythingAndLeavesTheOriginal() {
		CdsAnnotation<?> title = CdsAnnotatableImpl.CdsAnnotationImpl.annotation("@title", "Price");
		// 0 is the default value and the last argument is the doc.
		CdsElement original = new CdsElementBuilder<>(List.of(title), "price",
				new CdsSimpleTypeBuilder("cds.Decimal"), true, false, true, false, 0, "The price").build();

		// copy starts from the built element, and the name and key overrides apply only to the
		// copy.
		CdsElement copy = CdsElementBuilder.copy(original).name("cost").isKey(false).build();

		assertEquals("cost", copy.getName());
		assertFalse(copy.isKey());
		assertTrue(copy.isNotNull());
		// The copy shares the type instance.
		assertSame(original.getType(), copy.getType());
		assertEquals(Optional.of(0), copy.defaultValue());
		assertEquals(Optional.of("The price"), copy.getDoc());
		assertEquals(List.of(title), copy.annotations().toList());
		assertEquals("price", original.getName());
		assertTrue(original.isKey());
	}

	@Test
	void enumeralNameDefaultResolvesToItsValue() {
		CdsElement level = new CdsElementBuilder<>(List.of(), "level",
				new CdsEnumTypeBuilder("cds.String", Map.of("low", "L")), false, false, false, false,
				new EnumeralName("low"), null).build();
		// The default names the enum symbol low, and the element resolves it to that enumeral's
		// value L.
		assertEquals(Optional.of("L"), level.defaultValue());
	}
}
