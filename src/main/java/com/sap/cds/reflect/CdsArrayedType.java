/*
 * Array type that names its items' type and reports isArrayed true by default.
 */
package com.sap.cds.reflect;

public interface CdsArrayedType extends CdsType {
	CdsType getItemsType();

	@Override
	default boolean isArrayed() {
		return true;
	}
}
