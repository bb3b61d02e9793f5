package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonParser {

	private JsonParser() {
	}

	/**
	 * @return the Java value of a scalar node (String, Number or Boolean), else {@code null}
	 */
	public static Object object(JsonNode node) {
		if (node.isTextual()) {
			return node.textValue();
		}
		if (node.isNumber()) {
			return node.numberValue();
		}
		if (node.isBoolean()) {
			return node.booleanValue();
		}
		return null;
	}
}
