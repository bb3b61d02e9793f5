/*
 * Association or composition type. It gives the target entity, an optional target aspect, the
 * cardinality as source max and target min and max strings, the key refs of a managed association,
 * and an optional on condition.
 */
package com.sap.cds.reflect;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsAssociationType extends CdsType {
	CdsEntity getTarget();

	Optional<CdsStructuredType> getTargetAspect();

	Cardinality getCardinality();

	boolean isComposition();

	/**
	 * @return the key refs of a managed association
	 */
	Stream<CqnElementRef> refs();

	Optional<CqnPredicate> onCondition();

	@Override
	default boolean isAssociation() {
		return true;
	}

	interface Cardinality {
		String getSourceMax();

		String getTargetMin();

		String getTargetMax();
	}
}
