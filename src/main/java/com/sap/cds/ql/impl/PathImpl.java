/*
 * A path is a list of segments, iterated from the root to the last one appended. append copies
 * that list before adding, so a path held elsewhere keeps its segments while longer paths are
 * built from it. The constructor does not copy the list it is given.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class PathImpl implements Path {
	private final LinkedList<Segment> segments;

	public PathImpl(LinkedList<Segment> segments) {
		this.segments = segments;
	}

	/**
	 * @return a new path one segment longer; this one stays as it was
	 */
	public Path append(CdsElement element, CdsStructuredType type, Map<String, Object> values) {
		LinkedList<Segment> longer = new LinkedList<>(segments);
		longer.add(new Segment(element, type, values));
		return new PathImpl(longer);
	}

	@Override
	public Iterator<Segment> iterator() {
		return segments.iterator();
	}
}
