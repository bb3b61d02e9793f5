/*
 * Writes any value as a JSON string with one shared ObjectMapper, and turns Jackson's checked
 * failure into an unchecked CdsException.
 */
package com.sap.cds.impl.parser.token;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.CdsException;

public class Jsonizer {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Jsonizer() {
	}

	public static String json(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new CdsException("Cannot write JSON", e);
		}
	}
}
