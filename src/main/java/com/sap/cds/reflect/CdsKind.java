/*
 * The three kinds a model type can have: entity, aspect or plain type.
 */
package com.sap.cds.reflect;

public enum CdsKind {
	ENTITY, ASPECT, TYPE
}
