/*
 * Builds an enum type from a map of values keyed by enumeral name. build turns each pair into an
 * EnumeralImpl inside a LinkedHashMap, so enumerals keep the input map's iteration order. The
 * simple type's annotations, name and qualifier are passed on unchanged.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsEnumType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builder for an enum type over a simple type.
 */
public class CdsEnumTypeBuilder extends CdsSimpleTypeBuilder {
	private final Map<String, Object> values;

	/**
	 * @param values the value of each enumeral, by its name, in order
	 */
	public CdsEnumTypeBuilder(String name, Map<String, Object> values) {
		super(name);
		this.values = values;
	}

	@Override
	public CdsEnumType<Object> build() {
		return new CdsEnumTypeImpl(annotations, name, qualifier, values);
	}

	private static class CdsEnumTypeImpl extends CdsSimpleTypeImpl implements CdsEnumType<Object> {
		private final Map<String, Enumeral<Object>> enumerals = new LinkedHashMap<>();

		CdsEnumTypeImpl(Collection<CdsAnnotation<?>> annotations, String name, String qualifier,
				Map<String, Object> values) {
			super(annotations, name, qualifier);
			// Enumerals are copied out of values when built, so later changes to values do not
			// reach a type that is already built.
			values.forEach((n, v) -> enumerals.put(n, new EnumeralImpl(n, v)));
		}

		@Override
		public Map<String, Enumeral<Object>> enumerals() {
			return enumerals;
		}
	}

	private record EnumeralImpl(String name, Object value) implements CdsEnumType.Enumeral<Object> {
	}
}
