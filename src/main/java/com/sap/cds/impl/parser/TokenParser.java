package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.ElementRefImpl;
import com.sap.cds.ql.impl.LiteralImpl;

import java.util.ArrayList;
import java.util.List;

public class TokenParser {

	private TokenParser() {
	}

	/**
	 * @return an element ref for {@code "ref"}, a literal for {@code "val"}, an expression for
	 *         {@code "xpr"}, else {@code null}
	 */
	public static CqnValue tryParseValue(JsonNode node) {
		if (node.has("ref")) {
			return elementRef(node);
		}
		if (node.has("val")) {
			return new LiteralImpl<>(JsonParser.object(node.get("val")), false);
		}
		if (node.has("xpr")) {
			return ExpressionParser.parse(node.get("xpr"));
		}
		return null;
	}

	public static CqnElementRef elementRef(JsonNode node) {
		List<String> names = new ArrayList<>();
		node.get("ref").forEach(name -> names.add(name.asText()));
		return new ElementRefImpl(names);
	}
}
