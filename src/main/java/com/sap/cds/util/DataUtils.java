package com.sap.cds.util;

import java.util.Map;

public class DataUtils {

	private DataUtils() {
	}

	/**
	 * @return the value at the end of the nested maps, or {@code null} where a step is missing or
	 *         is no map; with no ids, the data itself
	 */
	public static Object getPath(Map<String, Object> data, String[] ids) {
		Object value = data;
		for (String id : ids) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(id);
		}
		return value;
	}
}
