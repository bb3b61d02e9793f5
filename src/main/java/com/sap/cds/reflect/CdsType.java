/*
 * Base of all model types: name, qualifier and kind, category checks that default to false, and
 * as(), a cast that throws ClassCastException on a mismatch.
 */
package com.sap.cds.reflect;

public interface CdsType extends CdsAnnotatable {
	String getName();

	String getQualifier();

	CdsKind getKind();

	default boolean isSimple() {
		return false;
	}

	default boolean isStructured() {
		return false;
	}

	default boolean isArrayed() {
		return false;
	}

	default boolean isAssociation() {
		return false;
	}

	default <T extends CdsType> T as(Class<T> type) {
		return type.cast(this);
	}
}
