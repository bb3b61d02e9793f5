/*
 * Structured-type builder fixed to kind ENTITY, made from just the entity's name.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;

public class CdsEntityBuilder extends CdsStructuredTypeBuilder<CdsEntity> {

	public CdsEntityBuilder(String name) {
		super(name, CdsKind.ENTITY);
	}
}
