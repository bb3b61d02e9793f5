/*
 * Scalar type; it only changes isSimple to true by default.
 */
package com.sap.cds.reflect;

public interface CdsSimpleType extends CdsType {
	@Override
	default boolean isSimple() {
		return true;
	}
}
