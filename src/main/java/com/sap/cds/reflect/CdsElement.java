/*
 * An element's name, type and flags such as key, virtual or notNull, plus an optional default.
 */
package com.sap.cds.reflect;

import java.util.Optional;

public interface CdsElement extends CdsAnnotatable {
	String getName();

	<T extends CdsType> T getType();

	boolean isKey();

	boolean isVirtual();

	boolean isNotNull();

	boolean isLocalized();

	boolean isUnique();

	Optional<Object> defaultValue();
}
