/*
 * Builds an arrayed type around a builder for its items. The items type is built only when this
 * build runs, so it reflects the items builder as it stands at that moment. The built type has a
 * null name, an empty qualifier, kind TYPE and the annotations this builder holds.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;

/**
 * Builder for an arrayed type of the items type.
 */
public class CdsArrayedTypeBuilder extends CdsTypeBuilder<CdsArrayedType> {
	private final CdsTypeBuilder<?> itemsType;

	public CdsArrayedTypeBuilder(CdsTypeBuilder<?> itemsType) {
		super(Collections.emptyList(), null, "");
		this.itemsType = itemsType;
	}

	@Override
	public CdsArrayedType build() {
		return new CdsArrayedTypeImpl(annotations, itemsType.build());
	}

	@Override
	public boolean isArrayed() {
		return true;
	}

	private static class CdsArrayedTypeImpl extends CdsAnnotatableImpl implements CdsArrayedType {
		private final CdsType itemsType;

		CdsArrayedTypeImpl(Collection<CdsAnnotation<?>> annotations, CdsType itemsType) {
			// Arrayed types carry no doc, so getDoc is always empty.
			super(annotations, null);
			this.itemsType = itemsType;
		}

		@Override
		public CdsType getItemsType() {
			return itemsType;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public String getQualifier() {
			return "";
		}

		@Override
		public CdsKind getKind() {
			return CdsKind.TYPE;
		}
	}
}
