package com.sap.cds.impl;

import com.sap.cds.Row;
import com.sap.cds.ql.StructuredType;

import java.util.Map;

/**
 * A row as a caller's data store gives it, with a ref to its title.
 */
class TestRow extends CdsDataImpl implements Row {

	public interface TitleRef extends StructuredType<TitleRef> {
		String title();
	}

	public static class TitleRefImpl implements TitleRef {
		@Override
		public String title() {
			return "ref to title";
		}
	}

	TestRow(Map<String, Object> data) {
		super(data);
	}

	@Override
	public StructuredType<?> ref() {
		return new TitleRefImpl();
	}
}
