/*
 * Base for type builders: it holds a name and a qualifier, and answers shape questions that
 * subclasses override where they differ.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsType;

import java.util.List;

public abstract class CdsTypeBuilder<T extends CdsType> extends CdsAnnotableBuilder<T> {
	protected final String name;
	protected final String qualifier;

	protected CdsTypeBuilder(List<CdsAnnotation<?>> annotations, String name, String qualifier) {
		super(annotations);
		this.name = name;
		this.qualifier = qualifier;
	}

	public String getQualifiedName() {
		// An empty qualifier yields the name alone; qualifier "cds" with name "String" gives
		// "cds.String".
		return qualifier.isEmpty() ? name : qualifier + "." + name;
	}

	public boolean isArrayed() {
		return false;
	}

	public boolean isStructured() {
		return false;
	}
}
