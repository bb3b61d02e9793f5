package com.sap.cds.ql.cqn;

public interface CqnLiteral<T> extends CqnValue {
	T value();

	/**
	 * @return whether this literal is sealed as a constant
	 */
	boolean isConstant();
}
