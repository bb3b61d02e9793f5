package com.sap.cds.util;

import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;

import java.util.Locale;

public class CdsModelUtils {

	public enum CascadeType {
		INSERT, UPDATE
	}

	private CdsModelUtils() {
	}

	/**
	 * A composition cascades; an association only where it is annotated with
	 * {@code @cascade.insert} or {@code @cascade.update}, matching the type, set to true.
	 */
	public static boolean isCascading(CascadeType cascadeType, CdsElement element) {
		CdsAssociationType association = element.getType();
		String annotation = "cascade." + cascadeType.name().toLowerCase(Locale.ROOT);
		return association.isComposition() || element.annotations()
				.anyMatch(a -> a.getName().equals(annotation) && Boolean.TRUE.equals(a.getValue()));
	}
}
