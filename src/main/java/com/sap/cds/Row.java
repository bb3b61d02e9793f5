/*
 * A data map that also exposes a structured-type reference through ref().
 */
package com.sap.cds;

import com.sap.cds.ql.StructuredType;

public interface Row extends CdsData {
	StructuredType<?> ref();
}
