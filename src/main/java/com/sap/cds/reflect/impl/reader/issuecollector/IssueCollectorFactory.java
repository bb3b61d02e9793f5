/*
 * Creates an issue collector that logs under the given class's name.
 */
package com.sap.cds.reflect.impl.reader.issuecollector;

import java.util.logging.Logger;

public class IssueCollectorFactory {

	private IssueCollectorFactory() {
	}

	public static IssueCollector getIssueCollector(Class<?> type) {
		// Loggers of the same name are shared by java.util.logging.
		return new IssueCollector(Logger.getLogger(type.getName()));
	}
}
