/*
 * Ordered names of a ref; toString joins them with dots, so [author, name] prints author.name.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.CqnElementRef;

import java.util.List;

public record ElementRefImpl(List<String> names) implements CqnElementRef {

	@Override
	public int size() {
		return names.size();
	}

	@Override
	public String toString() {
		return String.join(".", names);
	}
}
