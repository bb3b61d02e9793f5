package com.sap.cds.reflect.impl;

/**
 * The enum symbol that a default names, as {@code {"#": "closed"}}; the element swaps it for
 * that enumeral's value.
 */
public record EnumeralName(String get) {
}
