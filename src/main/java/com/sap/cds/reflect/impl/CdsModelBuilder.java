package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsKind;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the builder of each definition of a model. A builder asked for before its definition is
 * read is made then and filled when the definition comes, so references forward resolve.
 */
public class CdsModelBuilder {
	private final Map<String, CdsEntityBuilder> entities = new HashMap<>();
	private final Map<String, CdsStructuredTypeBuilder<?>> aspects = new HashMap<>();

	public CdsEntityBuilder getEntity(String name) {
		return entities.computeIfAbsent(name, CdsEntityBuilder::new);
	}

	public CdsStructuredTypeBuilder<?> getAspect(String name) {
		return aspects.computeIfAbsent(name, n -> new CdsStructuredTypeBuilder<>(n, CdsKind.ASPECT));
	}
}
