package com.sap.cds.reflect.impl;

import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEnumType;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A builder powering the type system and the as well as the whole
 * {@code CdsModel}.
 *
 * @param <T> type of the element to be build
 */
public class CdsElementBuilder<T extends CdsType> extends CdsAnnotableBuilder<CdsElement> {
	private String name;

	private final CdsTypeBuilder<T> typeBuilder;
	private T type;

	/**
	 * This flag is not final because isKey(boolean) may change it after construction.
	 */
	private boolean isKey;
	private final boolean isVirtual;
	private final boolean isNotNull;
	private final boolean isLocalized;

	private final Object defaultValue;

	private final String doc;

	private CqnValue calculatedBy;

	public CdsTypeBuilder<T> getTypeBuilder() {
		return typeBuilder;
	}

	// Packed boolean values for memory efficiency
	private static final byte IS_KEY = 1; // 00000001
	/**
	 * Each flag uses its own bit so they can be OR-ed into one byte; for example, key plus
	 * not-null gives 1 | 4 = 5.
	 */
	private static final byte IS_VIRTUAL = 2; // 00000010
	private static final byte IS_NOT_NULL = 4; // 00000100
	private static final byte IS_LOCALIZED = 8; // 00001000

	/**
	 * Creates an {@link CdsElementBuilder builder}.
	 *
	 * @param annotations   the annotations
	 * @param name          name of the member
	 * @param typeBuilder   the property type
	 * @param isKey         whether the property is a key
	 * @param isVirtual     whether the property is virtual
	 * @param isNotNull     whether the property is not nullable
	 * @param isLocalized   whether the property is localized
	 * @param defaultValue  default value, if any has been set, or {@code null}
	 *                      otherwise
	 * @param doc           The documentation, if any has been set, or {@code null}
	 *                      otherwise
	 */
	public CdsElementBuilder(List<CdsAnnotation<?>> annotations, String name, CdsTypeBuilder<T> typeBuilder, boolean isKey,
			boolean isVirtual, boolean isNotNull, boolean isLocalized, Object defaultValue, String doc) {
		super(annotations);
		this.name = name;
		this.typeBuilder = typeBuilder;
		this.isKey = isKey;
		this.isVirtual = isVirtual;
		this.isNotNull = isNotNull;
		this.isLocalized = isLocalized;
		this.defaultValue = defaultValue;
		this.doc = doc;
	}

	/**
	 * Creates an {@link CdsElementBuilder builder} for an element with the given
	 * name.
	 *
	 * @param <T>  the type of the builder
	 * @param name the element name
	 * @return the new builder instance
	 */
	public static <T extends CdsType> CdsElementBuilder<T> element(String name) {
		// This builder has no type builder, so type(...) must be called before build.
		return new CdsElementBuilder<>(Collections.emptyList(), name, null, false, false, false, false, null, null);
	}

	/**
	 * Returns a builder containing all information found in the given
	 * {@link CdsElement}
	 *
	 * @param element {@code CdsElement} containing the information to be copied
	 *                into a new builder.
	 * @return A {@code CdsElementBuilder} seeded with the information of the given
	 *         {@code CdsElement}
	 */
	public static CdsElementBuilder<?> copy(CdsElement element) {
		List<CdsAnnotation<?>> annotations = element.annotations().collect(Collectors.toList());
		// The type comes from the element itself, so build never needs a type builder. The
		// annotations are collected into a new list.
		return new CdsElementBuilder<>(annotations, element.getName(), null, element.isKey(), element.isVirtual(),
				element.isNotNull(), element.isLocalized(), element.defaultValue().orElse(null),
				element.getDoc().orElse(null))
				.type(element.getType());
	}

	/**
	 * Sets the name of this builder's element.
	 *
	 * @param name the name of the element to be created
	 * @return the updated builder
	 */
	public CdsElementBuilder<T> name(String name) {
		this.name = name;
		return this;
	}

	public CdsElementBuilder<T> isKey(boolean isKey) {
		this.isKey = isKey;
		return this;
	}

	/**
	 * Sets the element type.
	 *
	 * @param type the element type
	 * @return the updated builder
	 */
	public CdsElementBuilder<T> type(T type) {
		this.type = type;
		return this;
	}

	/**
	 * Returns the current element name.
	 *
	 * @return current element name
	 */
	public String getName() {
		return name;
	}

	public CdsElementBuilder<T> value(CqnValue value) {
		this.calculatedBy = value;
		return this;
	}

	/**
	 * A type set via type(...) wins over the type builder. If neither is present, build fails with
	 * a NullPointerException. The built type is stored, so later calls reuse it, but each call
	 * creates a new element instance.
	 */
	public CdsElementDefinition build() {
		if (type == null) {
			// Without an explicitly set type, the type is built from the type builder.
			type = typeBuilder.build();
		}
		return new CdsElementImpl<>(annotations, name, type, isKey, isVirtual, isNotNull, isLocalized, defaultValue,
				doc, calculatedBy);
	}

	private static class CdsElementImpl<U extends CdsType> extends CdsAnnotatableImpl implements CdsElementDefinition {
		private final String name;
		@SuppressWarnings("rawtypes")
		private final U type;
		private final byte flags;
		private final Object defaultValue;
		private final CqnValue expression;

		public CdsElementImpl(Collection<CdsAnnotation<?>> annotations, String name, U type, boolean isKey,
				boolean isVirtual, boolean isNotNull, boolean isLocalized, Object defaultValue, String doc,
				CqnValue calculatedBy) {

			super(annotations, doc);

			// Interning makes repeated element names share one String. A null name throws here.
			this.name = name.intern();
			this.type = type;
			this.defaultValue = resolveDefault(type, defaultValue);

			this.expression = calculatedBy;

			byte flags = 0;
			if (isKey) {
				flags |= IS_KEY;
			}
			if (isVirtual) {
				flags |= IS_VIRTUAL;
			}
			if (isNotNull) {
				flags |= IS_NOT_NULL;
			}
			if (isLocalized) {
				flags |= IS_LOCALIZED;
			}
			this.flags = flags;
		}

		@Override
		public String getName() {
			return name;
		}

		@SuppressWarnings("unchecked")
		@Override
		public U getType() {
			return type;
		}

		@Override
		public boolean isKey() {
			return (flags & IS_KEY) != 0;
		}

		@Override
		public boolean isVirtual() {
			return (flags & IS_VIRTUAL) != 0;
		}

		@Override
		public boolean isNotNull() {
			return (flags & IS_NOT_NULL) != 0;
		}

		@Override
		public boolean isLocalized() {
			return (flags & IS_LOCALIZED) != 0;
		}

		@Override
		public boolean isUnique() {
			// This method always throws, so callers must not rely on uniqueness information from
			// these elements.
			throw new UnsupportedOperationException();
		}

		@Override
		public Optional<Object> defaultValue() {
			return Optional.ofNullable(defaultValue);
		}

		@Override
		public String toString() {
			return name;
		}

		@Override
		public Optional<CqnValue> getExpression() {
			return Optional.ofNullable(expression);
		}

		@SuppressWarnings("unchecked")
		private static Object resolveDefault(CdsType type, Object defaultValue) {
			// An EnumeralName default is replaced by the value of the enumeral with that name. If
			// the lookup returns null, value() throws.
			if (type instanceof CdsEnumType && defaultValue instanceof EnumeralName) {
				CdsEnumType.Enumeral<?> enumeral = ((CdsEnumType<?>) type).enumerals()
						.get(((EnumeralName) defaultValue).get());
				return enumeral.value();
			}

			return defaultValue;
		}
	}
}
