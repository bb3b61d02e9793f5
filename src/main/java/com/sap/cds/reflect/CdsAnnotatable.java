/*
 * Anything that carries a stream of annotations and an optional doc text.
 */
package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsAnnotatable {
	Stream<CdsAnnotation<?>> annotations();

	Optional<String> getDoc();
}
