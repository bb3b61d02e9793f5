package com.sap.cds;

import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.Map;
import java.util.ServiceLoader;

/**
 * Walks entries of a structured type and hands their values to converters, generators and
 * validators.
 */
public interface CdsDataProcessor {

	/**
	 * Stands for the value of a key that the entry does not hold.
	 */
	Object ABSENT = new Object();

	static CdsDataProcessor create() {
		return ServiceLoader.load(Factory.class).findFirst().orElseThrow().create();
	}

	CdsDataProcessor addConverter(Filter filter, Converter converter);

	CdsDataProcessor addGenerator(Filter filter, Generator generator);

	CdsDataProcessor addValidator(Filter filter, Validator validator, Mode mode);

	void process(Map<String, Object> entry, CdsStructuredType entryType);

	void process(Iterable<? extends Map<String, Object>> entries, CdsStructuredType entryType);

	interface Factory {
		CdsDataProcessor create();
	}

	@FunctionalInterface
	interface Filter {
		boolean test(Path path, CdsElement element, CdsType type);

		default boolean test(Path path, CdsElement element) {
			return test(path, element, element.getType());
		}
	}

	@FunctionalInterface
	interface Converter {
		/**
		 * Returned by a converter to remove the value.
		 */
		Object REMOVE = new Object();

		Object convert(Path path, CdsElement element, Object value);
	}

	@FunctionalInterface
	interface Generator {
		Object generate(Path path, CdsElement element, boolean isNull);
	}

	@FunctionalInterface
	interface Validator {
		void validate(Path path, CdsElement element, Object value);
	}

	/**
	 * Which values reach a validator: every declared element (ABSENT for a missing key), non-null
	 * values, null or missing values, or the keys present.
	 */
	enum Mode {
		DECLARED, NOT_NULL, NULL, PRESENT
	}
}
