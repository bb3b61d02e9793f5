package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.Modifier;

import java.util.stream.Collectors;

public class ExpressionVisitor {

	private ExpressionVisitor() {
	}

	/**
	 * @return a copy of the predicate in which each literal, nested ones too, went through the
	 *         modifier
	 */
	public static CqnPredicate copy(CqnPredicate predicate, Modifier modifier) {
		return (CqnPredicate) copy((Object) predicate, modifier);
	}

	private static Object copy(Object token, Modifier modifier) {
		if (token instanceof CqnLiteral<?> literal) {
			return modifier.literal(literal);
		}
		if (token instanceof ExpressionImpl expression) {
			return new ExpressionImpl(
					expression.tokens().stream().map(t -> copy(t, modifier)).collect(Collectors.toList()));
		}
		return token;
	}
}
