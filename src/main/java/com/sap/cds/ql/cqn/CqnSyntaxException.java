/*
 * A CdsException subtype built only from a message together with a cause.
 */
package com.sap.cds.ql.cqn;

import com.sap.cds.CdsException;

public class CqnSyntaxException extends CdsException {
	private static final long serialVersionUID = 1L;

	public CqnSyntaxException(String message, Throwable cause) {
		super(message, cause);
	}
}
