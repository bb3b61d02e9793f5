package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.StructuredType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class StructuredTypeProxy {

	private StructuredTypeProxy() {
	}

	/**
	 * @return a proxy of the type that makes each call on the method of {@code ref} with the same
	 *         name and parameters
	 */
	@SuppressWarnings("unchecked")
	public static <T> T create(StructuredType<?> ref, Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			try {
				return ref.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(ref, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}
}
