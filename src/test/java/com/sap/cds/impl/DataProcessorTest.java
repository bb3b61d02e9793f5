/*
 * Tests the data processor against a small model read from inline CSN. Orders holds a string, an
 * array of strings, a to-many composition of Items and a managed association to Customers. Each
 * test builds fresh mutable data and attaches converters, generators, validators or actions chosen
 * by filters. It then runs process and checks what changed in place or which callbacks ran.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.cds.CdsDataProcessor;
import com.sap.cds.CdsDataProcessor.Converter;
import com.sap.cds.CdsDataProcessor.Filter;
import com.sap.cds.CdsDataProcessor.Mode;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DataProcessorTest {

	static final String CSN = """
			{"definitions": {
			 "Orders": {"kind": "entity", "elements": {
			   "ID": {"key": true, "type": "cds.Integer"},
			   "note": {"type": "cds.String"},
			   "tags": {"items": {"type": "cds.String"}},
			   "items": {"type": "cds.Composition", "target": "Items", "cardinality": {"max": "*"},
			             "on": [{"ref": ["items", "order_ID"]}, "=", {"ref": ["ID"]}]},
			   "customer": {"type": "cds.Association", "target": "Customers", "keys": [{"ref": ["ID"]}]}}},
			 "Items": {"kind": "entity", "elements": {
			   "ID": {"key": true, "type": "cds.Integer"}, "text": {"type": "cds.String"}}},
			 "Customers": {"kind": "entity", "elements": {
			   "ID": {"key": true, "type": "cds.Integer"}, "name": {"type": "cds.String"}}}}}
			""";

	static final Filter STRINGS = (path, element, type) -> "cds.String".equals(type.getName());
	/**
	 * Casts every matched value to String, so it must be paired with a filter like STRINGS; a null
	 * value would make it throw.
	 */
	static final Converter UPPER = (path, element, value) -> ((String) value).toUpperCase();

	static CdsModel model(String csn) {
		// Config(false, false) reads neither UI annotations nor docs, as the annotation and
		// association reader tests show for the two flags.
		return CdsModelReader.read(new CdsModelReader.Config(false, false),
				new ByteArrayInputStream(csn.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Read once for all tests; tests that need changed CSN read their own model.
	 */
	static final CdsEntity ORDERS = model(CSN).getEntity("Orders");

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Takes alternating keys and values; an odd count throws
			// ArrayIndexOutOfBoundsException. A HashMap is used because it accepts null values,
			// which the generator test needs.
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static Map<String, Object> order() {
		// Lists and maps are mutable copies because the processor changes them in place, and
		// removing a tag needs a list that allows removal.
		return map("ID", 1, "note", "a", "tags", new ArrayList<>(List.of("x", "y")),
				"items", new ArrayList<>(List.of(map("ID", 10, "text", "b"))), "customer", map("ID", 5, "name", "c"));
	}

	@SuppressWarnings("unchecked")
	static Object item(Map<String, Object> order, String key) {
		return ((List<Map<String, Object>>) order.get("items")).get(0).get(key);
	}

	@SuppressWarnings("unchecked")
	static Object customer(Map<String, Object> order, String key) {
		return ((Map<String, Object>) order.get("customer")).get(key);
	}

	@Test
	void convertsValuesOnEveryLevel() {
		Map<String, Object> order = order();
		// Strings change at the top level, inside the array, in each composed item and in the
		// associated customer.
		CdsDataProcessor.create().addConverter(STRINGS, UPPER).process(order, ORDERS);

		assertEquals("A", order.get("note"));
		assertEquals(List.of("X", "Y"), order.get("tags"));
		assertEquals("B", item(order, "text"));
		assertEquals("C", customer(order, "name"));
	}

	@Test
	void removeDropsTheKeyOrOnlyThatItem() {
		Map<String, Object> order = order();
		// Returning REMOVE deletes the key for a plain element but drops only that item for an
		// arrayed one, so tags goes from [x, y] to [y].
		DataProcessor.create()
				.addConverter((path, element, type) -> element.getName().equals("note"),
						(path, element, value) -> Converter.REMOVE)
				.addConverter((path, element, type) -> type.isArrayed(),
						(path, element, value) -> "x".equals(value) ? Converter.REMOVE : value)
				.process(order, ORDERS);

		assertEquals(false, order.containsKey("note"));
		assertEquals(List.of("y"), order.get("tags"));
	}

	@Test
	void generatorFillsMissingAndNullValues() {
		List<Map<String, Object>> items = List.of(map(), map("ID", null), map("ID", 3));
		// isNull is true when the key is present with null and false when it is missing: the empty
		// map gets -2, the explicit null gets -1, and 3 is left alone.
		DataProcessor.create()
				.addGenerator((path, element, type) -> element.isKey(), (path, element, isNull) -> isNull ? -1 : -2)
				.process(items, model(CSN).getEntity("Items"));

		assertEquals(List.of(-2, -1, 3), items.stream().map(i -> i.get("ID")).toList());
	}

	@Test
	void validatorsGetValuesByMode() {
		// Entries are text null, text missing and text "t". DECLARED sees all three, with ABSENT
		// for the missing one; NOT_NULL sees only t; NULL sees null and the missing one; PRESENT
		// sees every key that exists, null included.
		Map<Mode, List<Object>> expected = Map.of(Mode.DECLARED, List.of("null", "ABSENT", "t"), Mode.NOT_NULL,
				List.of("t"), Mode.NULL, List.of("null", "ABSENT"), Mode.PRESENT, List.of("null", "t"));
		expected.forEach((mode, values) -> {
			List<Object> seen = new ArrayList<>();
			// ABSENT is compared with ==, so a missing key is passed as that one marker object.
			DataProcessor.create().addValidator((path, element, type) -> element.getName().equals("text"),
					(path, element, value) -> seen.add(value == CdsDataProcessor.ABSENT ? "ABSENT" : String.valueOf(value)),
					mode).process(List.of(map("text", null), map(), map("text", "t")), model(CSN).getEntity("Items"));
			assertEquals(values, seen, mode.name());
		});
	}

	@Test
	void cascadesByInsertOrUpdate() {
		Map<String, Object> order = order();
		// forInsert follows the composition into Items but not the plain association, so the
		// customer name stays lower case.
		DataProcessor.create().forInsert().addConverter(STRINGS, UPPER).process(order, ORDERS);
		assertEquals("B", item(order, "text"));
		assertEquals("c", customer(order, "name"));

		// Adds @cascade.insert true to the customer association by editing the CSN text just
		// before its only keys property.
		CdsEntity cascading = model(CSN.replace("\"keys\"", "\"@cascade.insert\": true, \"keys\"")).getEntity("Orders");
		order = order();
		DataProcessor.create().forInsert().addConverter(STRINGS, UPPER).process(order, cascading);
		assertEquals("C", customer(order, "name"));

		order = order();
		// forUpdate ignores an insert cascade, so the customer is left as it was.
		DataProcessor.create().forUpdate().addConverter(STRINGS, UPPER).process(order, cascading);
		assertEquals("c", customer(order, "name"));
	}

	@Test
	void pathTellsElementAndEntry() {
		Map<String, Object> order = order();
		List<Path> paths = new ArrayList<>();
		DataProcessor.create().addConverter((path, element, type) -> element.getName().equals("text"),
				(path, element, value) -> {
					paths.add(path);
					return value;
				}).process(order, ORDERS);

		List<Path.Segment> segments = new ArrayList<>();
		// The path has a root segment for the order and one segment for the composed item.
		paths.get(0).forEach(segments::add);
		assertEquals(2, segments.size());
		// The root segment has no element, and its values are the very map passed to process.
		assertNull(segments.get(0).element());
		assertSame(order, segments.get(0).values());
		assertEquals("items", segments.get(1).element().getName());
		assertEquals("Items", segments.get(1).type().getName());
		assertEquals("b", segments.get(1).values().get("text"));
	}

	@Test
	void actionsRunBeforeNestedValuesUnlessDepthFirst() {
		List<String> visited = new ArrayList<>();
		Map<String, Object> order = map("ID", 1, "items", List.of(map("ID", 10)));
		// By default an action sees the parent entry before its nested ones, so Orders comes
		// before Items.
		DataProcessor.create().action((type, entry) -> visited.add(type.getName())).process(order, ORDERS);
		assertEquals(List.of("Orders", "Items"), visited);

		visited.clear();
		// withDepthFirst reverses that order, so the bulk action runs for Items first.
		DataProcessor.create().withDepthFirst()
				.bulkAction((type, entries) -> visited.add(type.getName())).process(order, ORDERS);
		assertEquals(List.of("Items", "Orders"), visited);
	}

	@Test
	void entryTypeIsRequired() {
		// A null entry type is refused even when the data list is empty.
		assertThrows(IllegalArgumentException.class, () -> DataProcessor.create().process(List.of(), null));
	}
}
