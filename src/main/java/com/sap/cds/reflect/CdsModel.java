package com.sap.cds.reflect;

public interface CdsModel {
	/**
	 * @throws com.sap.cds.CdsException if the model has no entity of that name
	 */
	CdsEntity getEntity(String name);
}
