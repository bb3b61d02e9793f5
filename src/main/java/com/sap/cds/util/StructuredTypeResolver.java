package com.sap.cds.util;

/**
 * Handed on while a model is read.
 */
public class StructuredTypeResolver {
}
