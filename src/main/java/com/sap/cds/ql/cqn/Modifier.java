package com.sap.cds.ql.cqn;

/**
 * Changes the parts of an expression while it is copied.
 */
public interface Modifier {
	default CqnValue literal(CqnLiteral<?> literal) {
		return literal;
	}
}
