/*
 * Builds a simple type that carries only its name, with no annotations and an empty qualifier, so
 * getQualifiedName on the builder returns the bare name.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsSimpleType;

import java.util.Collection;
import java.util.Collections;

/**
 * Builder for a simple type, such as {@code cds.String}.
 */
public class CdsSimpleTypeBuilder extends CdsTypeBuilder<CdsSimpleType> {

	public CdsSimpleTypeBuilder(String name) {
		super(Collections.emptyList(), name, "");
	}

	@Override
	public CdsSimpleType build() {
		// Each call makes a new instance. CdsStructuredTypeBuilder instead keeps the first one it
		// builds.
		return new CdsSimpleTypeImpl(annotations, name, qualifier);
	}

	static class CdsSimpleTypeImpl extends CdsAnnotatableImpl implements CdsSimpleType {
		private final String name;
		private final String qualifier;

		CdsSimpleTypeImpl(Collection<CdsAnnotation<?>> annotations, String name, String qualifier) {
			super(annotations, null);
			this.name = name;
			this.qualifier = qualifier;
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
			// Every simple type reports TYPE as its kind, and toString gives the bare name.
			return CdsKind.TYPE;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
