/*
 * Base of model objects that carry annotations and a doc text. It streams the annotations it was
 * given and turns a null doc into an empty Optional. The nested CdsAnnotationImpl can only be made
 * through annotation(), which strips a leading "@" from the name; toString adds it back.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

public class CdsAnnotatableImpl implements CdsAnnotatable {

	private final Collection<CdsAnnotation<?>> annotations;
	private final String doc;

	public CdsAnnotatableImpl(Collection<CdsAnnotation<?>> annotations, String doc) {
		this.annotations = annotations;
		this.doc = doc;
	}

	@Override
	public Stream<CdsAnnotation<?>> annotations() {
		// Each call opens a new stream over the held collection, so callers may stream the
		// annotations more than once.
		return annotations.stream();
	}

	@Override
	public Optional<String> getDoc() {
		return Optional.ofNullable(doc);
	}

	public static String removeAt(String name) {
		// Only one leading "@" is removed: "@@x" becomes "@x", and "x" stays "x".
		return name.startsWith("@") ? name.substring(1) : name;
	}

	public static class CdsAnnotationImpl<T> implements CdsAnnotation<T> {
		private final String name;
		private final T value;

		private CdsAnnotationImpl(String name, T value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * @return the annotation, its name kept without "@"
		 */
		public static CdsAnnotation<?> annotation(String name, Object value) {
			return new CdsAnnotationImpl<>(removeAt(name), value);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public T getValue() {
			return value;
		}

		@Override
		public String toString() {
			return "@" + name + ": " + value;
		}
	}
}
