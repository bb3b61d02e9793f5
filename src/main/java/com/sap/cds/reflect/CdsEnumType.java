/*
 * Simple type with named enumerals, each pairing a name with a value.
 */
package com.sap.cds.reflect;

import java.util.Map;

public interface CdsEnumType<T> extends CdsSimpleType {
	Map<String, Enumeral<T>> enumerals();

	interface Enumeral<T> {
		String name();

		T value();
	}
}
