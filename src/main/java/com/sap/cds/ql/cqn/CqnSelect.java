/*
 * Marker type for a select query; it declares no methods.
 */
package com.sap.cds.ql.cqn;

public interface CqnSelect {
}
