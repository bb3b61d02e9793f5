/*
 * Turns reader issues into warnings on a java.util.logging logger, each prefixed by the path where
 * it was met.
 */
package com.sap.cds.reflect.impl.reader.issuecollector;

import java.util.logging.Logger;

/**
 * Logs what a reader met and left aside.
 */
public class IssueCollector {
	private final Logger logger;

	IssueCollector(Logger logger) {
		this.logger = logger;
	}

	public void unsupported(String path, String format, Object... args) {
		// The supplier defers String.format until the logger accepts a warning.
		logger.warning(() -> path + ": unsupported: " + String.format(format, args));
	}

	public void unrecognized(String path, String format, Object... args) {
		logger.warning(() -> path + ": unrecognized: " + String.format(format, args));
	}
}
