/*
 * Eagerly created singleton whose one Caffeine cache, built without size or expiry limits, maps
 * untyped keys to untyped values. getAnnotations returns that cache itself.
 */
package com.sap.cds.reflect.impl;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

/**
 * Parsed model artifacts shared across models, such as annotations.
 */
public class CdsModelArtifactsCache {
	private static final CdsModelArtifactsCache INSTANCE = new CdsModelArtifactsCache();

	private final Cache<Object, Object> annotations = Caffeine.newBuilder().build();

	private CdsModelArtifactsCache() {
	}

	public static CdsModelArtifactsCache getInstance() {
		return INSTANCE;
	}

	public Cache<Object, Object> getAnnotations() {
		return annotations;
	}
}
