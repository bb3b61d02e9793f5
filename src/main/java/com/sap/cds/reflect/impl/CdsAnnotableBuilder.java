/*
 * Base of model builders; it holds the annotation list that subclasses pass to the object build
 * creates.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;

import java.util.List;

public abstract class CdsAnnotableBuilder<T> {
	protected List<CdsAnnotation<?>> annotations;

	protected CdsAnnotableBuilder(List<CdsAnnotation<?>> annotations) {
		this.annotations = annotations;
	}

	public abstract T build();
}
