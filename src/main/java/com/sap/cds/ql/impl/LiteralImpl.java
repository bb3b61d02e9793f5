/*
 * Literal value with its constant flag; toString quotes strings only, so 'abc' but 5.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.CqnLiteral;

public record LiteralImpl<T>(T value, boolean isConstant) implements CqnLiteral<T> {

	@Override
	public String toString() {
		return value instanceof String ? "'" + value + "'" : String.valueOf(value);
	}
}
