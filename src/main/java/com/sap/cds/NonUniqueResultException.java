/*
 * An unchecked CdsException subtype built from a message alone.
 */
package com.sap.cds;

public class NonUniqueResultException extends CdsException {
	private static final long serialVersionUID = 1L;

	public NonUniqueResultException(String message) {
		super(message);
	}
}
