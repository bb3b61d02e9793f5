/*
 * Turns a JSON token array into an ExpressionImpl. Text tokens are kept as plain strings, and
 * object tokens go to TokenParser, which yields refs, literals or nested expressions through
 * parse.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.impl.ExpressionImpl;

import java.util.ArrayList;
import java.util.List;

public class ExpressionParser {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private ExpressionParser() {
	}

	/**
	 * Parses a JSON token array, as CSN writes an {@code on} condition, into an expression holding
	 * the tokens in order.
	 */
	public static CqnPredicate parsePredicate(String json) {
		try {
			return parse(MAPPER.readTree(json));
		} catch (JsonProcessingException e) {
			// Only JSON syntax failures are wrapped, and the message includes the raw input.
			throw new CqnSyntaxException("Unparsable expression: " + json, e);
		}
	}

	static CqnPredicate parse(JsonNode tokens) {
		List<Object> parsed = new ArrayList<>();
		for (JsonNode token : tokens) {
			// A token that TokenParser does not recognise is added as null, so it keeps its
			// position.
			parsed.add(token.isTextual() ? token.textValue() : TokenParser.tryParseValue(token));
		}
		return new ExpressionImpl(parsed);
	}
}
