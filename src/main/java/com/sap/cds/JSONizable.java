/*
 * A value that can write itself out as a JSON string.
 */
package com.sap.cds;

public interface JSONizable {
	String toJson();
}
