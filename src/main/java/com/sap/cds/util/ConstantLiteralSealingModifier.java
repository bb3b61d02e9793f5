/*
 * Rebuilds each visited literal from its value alone, passing true as the LiteralImpl flag;
 * nothing but the value is carried over.
 */
package com.sap.cds.util;

import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.LiteralImpl;

/**
 * Makes each literal a sealed constant.
 */
public class ConstantLiteralSealingModifier implements Modifier {

	@Override
	public CqnValue literal(CqnLiteral<?> literal) {
		return new LiteralImpl<>(literal.value(), true);
	}
}
