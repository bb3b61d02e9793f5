package com.sap.cds;

import java.util.Map;
import java.util.ServiceLoader;

/**
 * Typed access to data maps through interfaces of getters and setters.
 */
public interface Struct {

	static <T> T access(Map<String, Object> data, Class<T> type) {
		return ServiceLoader.load(ProxyFactory.class).findFirst().orElseThrow().proxy(data, type);
	}

	interface ProxyFactory {
		<T> T proxy(Map<String, Object> data, Class<T> proxyInterface);
	}
}
