/*
 * Marker interface with no methods, whose type parameter refers to itself.
 */
package com.sap.cds.ql;

public interface StructuredType<T extends StructuredType<T>> {
}
