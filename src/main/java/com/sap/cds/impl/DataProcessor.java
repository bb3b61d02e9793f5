/*
 * Walks nested CDS data, which can be maps, lists of maps or arrays of simple values, along a
 * structured type and applies the registered actions at each level. process builds an empty root
 * path and calls executeAndTraverse, which runs every action on the current level and then
 * descends through traverseEntries into List and Map values whose element passes cascade.
 * withDepthFirst reverses that order so nested levels are handled before the level containing
 * them. Converters, generators and validators are Action implementations built around a Filter.
 * forInsert and forUpdate set a cascade type that limits descent through associations, and each
 * Path is extended through PathImpl.append as the walk goes deeper.
 */
package com.sap.cds.impl;

import com.google.common.collect.Lists;
import com.sap.cds.CdsDataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.impl.PathImpl;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The default implementation of {@link CdsDataProcessor}.
 */
public class DataProcessor implements CdsDataProcessor {

	/**
	 * Actions run in registration order, and each one is called once for each level visited.
	 */
	private final List<Action> actions = new ArrayList<>();

	/**
	 * When null, every element is descended into; when set, associations are followed only where
	 * CdsModelUtils.isCascading allows it.
	 */
	private CdsModelUtils.CascadeType cascadeType;

	/**
	 * False unless withDepthFirst is called, so by default a parent level is processed before its
	 * children.
	 */
	private boolean depthFirst;

	public static class Factory implements CdsDataProcessor.Factory {
		@Override
		public CdsDataProcessor create() {
			return DataProcessor.create();
		}
	}

	public static DataProcessor create() {
		return new DataProcessor();
	}

	public DataProcessor forInsert() {
		this.cascadeType = CdsModelUtils.CascadeType.INSERT;
		return this;
	}

	public DataProcessor forUpdate() {
		this.cascadeType = CdsModelUtils.CascadeType.UPDATE;
		return this;
	}

	public DataProcessor withDepthFirst() {
		this.depthFirst = true;
		return this;
	}

	public CdsDataProcessor action(Action action) {
		actions.add(action);
		return this;
	}

	/**
	 * Only entry is overridden, so the default entries method splits a batch into one consumer
	 * call per map.
	 */
	public DataProcessor action(BiConsumer<CdsStructuredType, Map<String, Object>> action) {
		actions.add(new Action() {
			@Override
			public void entry(Path path, CdsElement e, CdsStructuredType type, Map<String, Object> entry) {
				action.accept(type, entry);
			}
		});
		return this;
	}

	/**
	 * Only entries is overridden, so single-valued levels reach the consumer as a one-element list
	 * through the default entry method.
	 */
	public DataProcessor bulkAction(BiConsumer<CdsStructuredType, Iterable<Map<String, Object>>> action) {
		actions.add(new Action() {
			@Override
			public void entries(Path path, CdsElement e, CdsStructuredType type,
					Iterable<Map<String, Object>> entries) {
				action.accept(type, entries);
			}
		});
		return this;
	}

	@Override
	public DataProcessor addConverter(Filter filter, Converter valConverter) {
		actions.add(new Action() {
			@Override
			public void entries(Path path2e, CdsElement e, CdsStructuredType type,
					Iterable<Map<String, Object>> entries) {
				// The filter is tested against a path to the type that uses an empty placeholder
				// entry; only entries that contain the key are converted, including those mapped
				// to null.
				forAllEntries(path(path2e, e, type), entries, type, filter, (element, entry) -> {
					if (entry.containsKey(element.getName())) {
						// The path is rebuilt for each entry so the converter sees the concrete
						// map being changed.
						Path path = path(path2e, e, type, entry);
						String name = element.getName();
						Object value = entry.get(name);
						convert(path, element, entry, name, value, valConverter);
					}
				});
			}

			private void convert(Path path, CdsElement element, Map<String, Object> entry, String name, Object value,
					Converter converter) {
				// List values are converted item by item in place; REMOVE drops only that item, so
				// [a, b] with b mapped to REMOVE becomes [a'].
				if (value instanceof List) {
					ListIterator<Object> iterator = ((List<Object>) value).listIterator();
					while (iterator.hasNext()) {
						Object val = converter.convert(path, element, iterator.next());
						if (val == Converter.REMOVE) {
							iterator.remove();
						} else {
							iterator.set(val);
						}
					}
				} else {
					Object val = converter.convert(path, element, entry.get(name));
					// REMOVE is matched by identity and deletes the key; any other result, null
					// included, replaces the value.
					if (val == Converter.REMOVE) {
						entry.remove(name);
					} else {
						entry.put(name, val);
					}
				}
			}

			@Override
			public void array(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
				// Simple-type arrays reach this method from traverseMany; items are replaced by
				// index, so the list keeps its length.
				if (filter.test(path, element, type)) {
					for (int i = 0; i < items.size(); i++) {
						items.set(i, valConverter.convert(path, element, items.get(i)));
					}
				}
			}
		});
		return this;
	}

	@Override
	public DataProcessor addGenerator(Filter filter, Generator valGenerator) {
		actions.add(new Action() {
			@Override
			public void entries(Path path, CdsElement element, CdsStructuredType type,
					Iterable<Map<String, Object>> entries) {
				// Only concrete non-association elements are considered, and they are checked with
				// the two-argument filter test.
				type.concreteNonAssociationElements()
						.filter(e -> filter.test(path(path, element, type), e))
						.forEach(e -> entries.forEach(entry -> {
							String name = e.getName();
							// A value is generated when the key is missing or mapped to null; the
							// third argument tells which case applies, so {} passes false and {id:
							// null} passes true.
							if (entry.get(name) == null) {
								entry.put(name, valGenerator.generate(path(path, element, type, entry), e, entry.containsKey(name)));
							}
						}));
			}
		});
		return this;
	}

	@Override
	public DataProcessor addValidator(Filter filter, Validator validator, Mode mode) {
		actions.add(new Action() {
			// The handler is chosen once, from the mode, and decides which values reach the
			// validator.
			final Handler handler = validationHandler(mode);

			@Override
			public void entries(Path path2e, CdsElement e, CdsStructuredType type,
					Iterable<Map<String, Object>> entries) {
				// Key presence is not checked here; the handler decides what to do with missing or
				// null keys.
				forAllEntries(path(path2e, e, type), entries, type, filter, (element, entry) -> {
					Path path = path(path2e, e, type, entry);
					handler.apply(entry, element.getName(), value -> validate(path, element, value, validator));
				});
			}

			private void validate(Path path, CdsElement element, Object value, Validator validator) {
				// List values are validated one item at a time, and every item gets the same path.
				if (value instanceof List) {
					((List<Object>) value).forEach(v -> validator.validate(path, element, v));
				} else {
					validator.validate(path, element, value);
				}
			}

			@Override
			public void array(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
				// Simple arrays are validated item by item whatever the mode is, because the
				// handler is not used here.
				if (filter.test(path, element, type)) {
					items.forEach(value -> validator.validate(path, element, value));
				}
			}
		});
		return this;
	}

	@FunctionalInterface
	private interface Handler {
		void apply(Map<String, Object> map, String key, Consumer<Object> consumer);
	}

	/**
	 * DECLARED passes ABSENT for a missing key; NOT_NULL skips missing and null values; NULL
	 * validates only missing (as ABSENT) or null values; any other mode validates present keys,
	 * including null ones.
	 */
	private static Handler validationHandler(CdsDataProcessor.Mode mode) {
		switch (mode) {
		case DECLARED:
			return (map, key, consumer) -> {
				Object value = map.getOrDefault(key, ABSENT);
				consumer.accept(value);
			};
		case NOT_NULL:
			return (map, key, consumer) -> {
				Object value = map.get(key);
				if (value != null) {
					consumer.accept(value);
				}
			};
		case NULL:
			return (map, key, consumer) -> {
				Object value = map.getOrDefault(key, ABSENT);
				if (value == null || value == ABSENT) {
					consumer.accept(value);
				}
			};
		default:
			return (map, key, consumer) -> {
				if (map.containsKey(key)) {
					consumer.accept(map.get(key));
				}
			};
		}
	}

	/**
	 * This gives a path to the type without a concrete entry by using an empty map. The cast
	 * requires paths created by PathImpl.
	 */
	private static Path path(Path path, CdsElement e, CdsStructuredType type) {
		return ((PathImpl) path).append(e, type, new HashMap<>());
	}

	private static Path path(Path path, CdsElement e, CdsStructuredType type, Map<String, Object> entry) {
		return ((PathImpl) path).append(e, type, entry);
	}

	/**
	 * Elements form the outer loop, so two matching elements and three entries give six handler
	 * calls, grouped by element. Unlike the generator, this covers all elements, associations
	 * included.
	 */
	private static void forAllEntries(Path path, Iterable<Map<String, Object>> entries, CdsStructuredType type,
			Filter filter, BiConsumer<CdsElement, Map<String, Object>> handler) {
		type.elements()
				.filter(e -> filter.test(path, e, e.getType()))
				.forEach(element -> entries.forEach(entry -> handler.accept(element, entry)));
	}

	@Override
	public void process(Map<String, Object> entry, CdsStructuredType entryType) {
		// A single entry is wrapped in a one-element list, so actions receive it through entries.
		process(Arrays.asList(entry), entryType);
	}

	@Override
	public void process(Iterable<? extends Map<String, Object>> entries, CdsStructuredType entryType) {
		if (entryType == null) {
			throw new IllegalArgumentException("Entry type must not be null");
		}

		// The root path starts empty and the root element is passed as null.
		Path path = new PathImpl(new LinkedList<>());
		executeAndTraverse(() -> performActions(path, null, entryType, (Iterable<Map<String, Object>>) entries),
				() -> traverseEntries(path, null, entryType, entries));
	}

	private void performActions(Path path, CdsElement element, CdsStructuredType type,
			Iterable<Map<String, Object>> entries) {
		actions.stream()
				.forEach(action -> action.entries(path, element, type, entries));
	}

	private void performActions(Path path, CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
		actions.stream()
				.forEach(action -> action.entry(path, element, type, entry));
	}

	private void performActions(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
		for (Action action : actions) {
			action.array(path, element, type, items);
		}
	}

	/**
	 * Only List and Map values are followed; scalar values and keys without a matching element are
	 * skipped. The child path includes the parent entry.
	 */
	private void traverseEntries(Path path, CdsElement element, CdsStructuredType struct,
			Iterable<? extends Map<String, Object>> entries) {
		entries
				.forEach(entry -> entry.forEach((key, value) -> {
					if (value instanceof List) {
						struct.findElement(key)
								.filter(this::cascade)
								.ifPresent(e -> traverseMany(path(path, element, struct, entry), e, (List<?>) value));
					} else if (value instanceof Map) {
						struct.findElement(key)
								.filter(this::cascade)
								.ifPresent(e -> traverseOne(path(path, element, struct, entry), e, (Map<String, Object>) value));
					}
				}));
	}

	/**
	 * Non-association elements are always followed. Associations are followed only when no cascade
	 * type is set or when isCascading allows it.
	 */
	private boolean cascade(CdsElement e) {
		return cascadeType == null // cascade everything if not specified
				|| !e.getType().isAssociation() // cascade all non-association values
				|| CdsModelUtils.isCascading(cascadeType, e);
	}

	/**
	 * For a single-valued element, actions receive the map through Action.entry, and then its own
	 * nested values are walked.
	 */
	private void traverseOne(Path path, CdsElement element, Map<String, Object> entry) {
		CdsStructuredType struct = struct(element);
		executeAndTraverse(() -> performActions(path, element, struct, entry),
				() -> traverseEntries(path, element, struct, Arrays.asList(entry)));
	}

	private void traverseMany(Path path, CdsElement element, List<?> entries) {
		// For an arrayed element this is the item type; otherwise it is the structured type or the
		// association target.
		CdsType type = type(element);
		// Arrays of simple values get only the array callbacks, and nothing below them is visited.
		if (type.isSimple()) {
			performActions(path, element, type.as(CdsSimpleType.class), (List<Object>) entries);
		} else {
			CdsStructuredType struct = type.as(CdsStructuredType.class);
			List<Map<String, Object>> structEntries = (List<Map<String, Object>>) entries;
			executeAndTraverse(() -> performActions(path, element, struct, structEntries),
					() -> traverseEntries(path, element, struct, structEntries));
		}
	}

	/**
	 * By default the actions for a level run before its nested levels; with depthFirst the nested
	 * levels run first.
	 */
	private void executeAndTraverse(Runnable execution, Runnable traversal) {
		if (depthFirst) {
			traversal.run();
			execution.run();
		} else {
			execution.run();
			traversal.run();
		}
	}

	private static CdsStructuredType struct(CdsElement element) {
		CdsType type = element.getType();
		// An association resolves to its target entity, so nested data is typed by that entity.
		if (type.isAssociation()) {
			return type.as(CdsAssociationType.class).getTarget();
		} else {
			return type.as(CdsStructuredType.class);
		}
	}

	private static CdsType type(CdsElement element) {
		CdsType type = element.getType();
		if (type.isArrayed()) {
			return type.as(CdsArrayedType.class).getItemsType();
		}
		return struct(element);
	}

	/**
	 * Each default method calls the other, so an implementation must override at least one of
	 * entry or entries.
	 */
	public interface Action {
		default void entry(Path path, CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
			entries(path, element, type, Lists.newArrayList(entry));
		}

		default void entries(Path path, CdsElement element, CdsStructuredType type,
				Iterable<Map<String, Object>> entries) {
			entries.forEach(entry -> entry(path, element, type, entry));
		}

		/**
		 * No-op by default; in this class only converters and validators react to simple arrays.
		 */
		default void array(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
		}
	}

}
