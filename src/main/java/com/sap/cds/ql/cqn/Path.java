package com.sap.cds.ql.cqn;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Map;

/**
 * The position of an entry, from the root to the entry itself.
 */
public interface Path extends Iterable<Path.Segment> {

	/**
	 * One step of a path: the element that leads there ({@code null} at the root), the structured
	 * type and the entry's values.
	 */
	record Segment(CdsElement element, CdsStructuredType type, Map<String, Object> values) {
	}
}
