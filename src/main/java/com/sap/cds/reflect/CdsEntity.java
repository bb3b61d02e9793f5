/*
 * Structured type for an entity; it adds nothing to CdsStructuredType.
 */
package com.sap.cds.reflect;

public interface CdsEntity extends CdsStructuredType {
}
