package com.sap.cds.ql.cqn;

public interface CqnElementRef extends CqnValue {
	/**
	 * @return the number of names in this ref
	 */
	int size();
}
