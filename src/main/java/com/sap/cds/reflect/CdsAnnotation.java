package com.sap.cds.reflect;

public interface CdsAnnotation<T> {
	/**
	 * @return the name, without "@"
	 */
	String getName();

	T getValue();
}
