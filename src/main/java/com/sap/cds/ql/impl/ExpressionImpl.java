package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.List;
import java.util.stream.Collectors;

/**
 * An expression as a list of tokens: values and operators, in the order written.
 */
public record ExpressionImpl(List<Object> tokens) implements CqnPredicate {

	@Override
	public String toString() {
		return tokens.stream().map(String::valueOf).collect(Collectors.joining(" "));
	}
}
