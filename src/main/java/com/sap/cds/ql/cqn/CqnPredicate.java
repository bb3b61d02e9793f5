/*
 * Marker for values usable as predicates; it adds nothing to CqnValue.
 */
package com.sap.cds.ql.cqn;

public interface CqnPredicate extends CqnValue {
}
