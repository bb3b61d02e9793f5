/*
 * Contract for data loaded on demand: trigger the load, check it, or fetch the data.
 */
package com.sap.cds.impl;

public interface Lazy {
	void load();

	boolean isLoaded();

	Object loadData();
}
