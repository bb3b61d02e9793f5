/*
 * Type made of elements, either streamed or looked up by name. concreteNonAssociationElements
 * filters elements(), so it follows any override of elements(), and isStructured defaults to true.
 */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsStructuredType extends CdsType {
	Stream<CdsElement> elements();

	Optional<CdsElement> findElement(String name);

	/**
	 * @return the elements that are neither virtual nor associations
	 */
	default Stream<CdsElement> concreteNonAssociationElements() {
		return elements().filter(e -> !e.isVirtual() && !e.getType().isAssociation());
	}

	@Override
	default boolean isStructured() {
		return true;
	}
}
