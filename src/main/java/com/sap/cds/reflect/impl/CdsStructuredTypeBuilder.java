/*
 * Collects element builders and turns them into one model object: an entity when the kind is
 * ENTITY, a generic structured type otherwise. build creates that object first and only then fills
 * its element map, in the order elements were added. The object keeps that same map, so streams
 * and lookups see insertion order. Later builds return the cached object, so elements added after
 * the first build never reach it.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Builder for a structured type: an entity, an aspect or an inline type, with its elements in
 * order.
 */
public class CdsStructuredTypeBuilder<T extends CdsStructuredType> extends CdsTypeBuilder<T> {
	private final CdsKind kind;
	/**
	 * Kept in addElement order, and a LinkedHashMap carries that order into the built type.
	 */
	private final List<CdsElementBuilder<?>> elements = new ArrayList<>();

	/**
	 * build caches its result, so every call returns the same instance.
	 */
	private T impl;

	public CdsStructuredTypeBuilder(String name, CdsKind kind) {
		super(new ArrayList<>(), name, "");
		this.kind = kind;
	}

	/**
	 * Returns this so calls can be chained. Two builders with the same name are both kept here; at
	 * build the later element replaces the earlier one but keeps the earlier position in the map.
	 */
	public CdsStructuredTypeBuilder<T> addElement(CdsElementBuilder<?> element) {
		elements.add(element);
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T build() {
		if (impl == null) {
			Map<String, CdsElement> built = new LinkedHashMap<>();
			// impl is stored before the elements are built, so an association that leads back to
			// this type gets this instance instead of recursing without end.
			impl = (T) (kind == CdsKind.ENTITY ? new CdsEntityImpl(annotations, name, qualifier, built)
					: new CdsStructuredTypeImpl(annotations, name, qualifier, kind, built));
			// Each built element lands in the map that impl already holds, so impl fills up as
			// this loop runs.
			elements.forEach(e -> built.put(e.getName(), e.build()));
		}
		return impl;
	}

	@Override
	public boolean isStructured() {
		// Lets callers tell this builder from the base, which answers false.
		return true;
	}

	private static class CdsStructuredTypeImpl extends CdsAnnotatableImpl implements CdsStructuredType {
		private final String name;
		private final String qualifier;
		private final CdsKind kind;
		private final Map<String, CdsElement> elements;

		CdsStructuredTypeImpl(Collection<CdsAnnotation<?>> annotations, String name, String qualifier, CdsKind kind,
				Map<String, CdsElement> elements) {
			super(annotations, null);
			this.name = name;
			this.qualifier = qualifier;
			this.kind = kind;
			this.elements = elements;
		}

		@Override
		public Stream<CdsElement> elements() {
			return elements.values().stream();
		}

		@Override
		public Optional<CdsElement> findElement(String name) {
			// Empty for an unknown name. During the first build, an element not yet put into the
			// map is also not found.
			return Optional.ofNullable(elements.get(name));
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getQualifier() {
			return qualifier;
		}

		@Override
		public CdsKind getKind() {
			return kind;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Exists only so entities implement CdsEntity. The kind is fixed to ENTITY whatever the
	 * builder was given.
	 */
	private static class CdsEntityImpl extends CdsStructuredTypeImpl implements CdsEntity {
		CdsEntityImpl(Collection<CdsAnnotation<?>> annotations, String name, String qualifier,
				Map<String, CdsElement> elements) {
			super(annotations, name, qualifier, CdsKind.ENTITY, elements);
		}
	}
}
