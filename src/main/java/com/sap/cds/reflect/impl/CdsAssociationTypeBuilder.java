/*
 * Holds the parsed parts of one association until build turns them into a CdsAssociationType. The
 * three factories differ in how the target is given (an entity builder or an already built entity)
 * and in whether key refs or an on-condition are kept. build creates the result once and caches
 * it, then sets the target and target aspect on it through private setters. The result object is
 * otherwise fixed after construction.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsAssociationType.Cardinality;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Builder class for {@link CdsAssociationType}.
 */
public class CdsAssociationTypeBuilder extends CdsTypeBuilder<CdsAssociationType> {

	/**
	 * The factories set at most one of targetBuilder and target; build prefers target when both
	 * are present.
	 */
	private final CdsEntityBuilder targetBuilder;
	private final CdsEntity target;
	private final CdsStructuredTypeBuilder<?> targetAspect;
	private final Cardinality cardinality;
	private final boolean isComposition;
	private final Set<CqnElementRef> keyElements;
	/**
	 * Empty for managed associations, whose factory passes a null condition.
	 */
	private final Optional<CqnPredicate> onCondition;
	private final String doc;

	/**
	 * Cached result of build, so repeated calls return one shared instance.
	 */
	private CdsAssociationTypeImpl impl = null;

	/**
	 * Creates a new builder instance for an association.
	 *
	 * @param targetBuilder builder providing a entity defintion as the associations
	 *                      element type
	 * @param keyElements   The keys
	 */
	private CdsAssociationTypeBuilder(List<CdsAnnotation<?>> annotations, CdsEntityBuilder targetBuilder,
			CdsEntity target, Set<CqnElementRef> keyElements, Cardinality cardinality, boolean isComposition,
			CqnPredicate onCondition, CdsStructuredTypeBuilder<?> targetAspect, String doc) {
		super(annotations, null, "");
		this.targetBuilder = targetBuilder;
		this.target = target;
		this.cardinality = cardinality;
		this.isComposition = isComposition;
		this.doc = doc;
		this.onCondition = Optional.ofNullable(onCondition);
		this.keyElements = keyElements;
		this.targetAspect = targetAspect;
	}

	public static CdsAssociationTypeBuilder managed(List<CdsAnnotation<?>> annotations,
			CdsEntityBuilder targetBuilder, Set<CqnElementRef> keys, Cardinality cardinality, boolean isComposition,
			CdsStructuredTypeBuilder<?> targetAspect, String doc) {

		// Managed: no on-condition, and the target comes from a builder.
		return new CdsAssociationTypeBuilder(annotations, targetBuilder, null, keys, cardinality, isComposition, null,
				targetAspect, doc);
	}

	public static CdsAssociationTypeBuilder unmanaged(List<CdsAnnotation<?>> annotations,
			CdsEntityBuilder targetBuilder, Cardinality cardinality, boolean isComposition, CqnPredicate onCondition,
			CdsStructuredTypeBuilder<?> targetAspect, String doc) {

		// Unmanaged associations always get an empty key set, so refs() on the result streams
		// nothing.
		return new CdsAssociationTypeBuilder(annotations, targetBuilder, null, Collections.emptySet(), cardinality,
				isComposition, onCondition, targetAspect, doc);
	}

	/**
	 * For when the target entity is already built, so build sets it directly without a builder.
	 */
	public static CdsAssociationTypeBuilder unmanaged(List<CdsAnnotation<?>> annotations, CdsEntity target,
			Cardinality cardinality, boolean isComposition, CqnPredicate onCondition,
			CdsStructuredTypeBuilder<?> targetAspect, String doc) {

		return new CdsAssociationTypeBuilder(annotations, null, target, Collections.emptySet(), cardinality,
				isComposition, onCondition, targetAspect, doc);
	}

	@Override
	public String getQualifiedName() {
		// Association types built here carry no qualified name.
		return null;
	}

	@Override
	public CdsAssociationType build() {
		// The instance is stored in impl before the target and aspect are built and attached to
		// it.
		if (impl == null) {
			impl = new CdsAssociationTypeImpl(annotations, cardinality, isComposition, onCondition.orElse(null),
					keyElements, doc);
			if (target != null) {
				impl.setTarget(target);
			} else if (targetBuilder != null) {
				impl.setTarget(targetBuilder.build());
			}
			if (targetAspect != null) {
				impl.setTargetAspect(targetAspect.build());
			}
		}
		return impl;
	}

	@Override
	public boolean isArrayed() {
		return false;
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	/**
	 * Class containing the cardinality for a {@link CdsAssociationType}
	 */
	public static class CardinalityImpl implements Cardinality {
		/**
		 * Bounds are kept as given, for example "1" or "*", with no parsing or checks.
		 */
		private final String sourceMax;
		private final String targetMin;
		private final String targetMax;

		/**
		 * Package-private; code outside the package uses create.
		 */
		CardinalityImpl(String sourceMax, String targetMin, String targetMax) {
			this.sourceMax = sourceMax;
			this.targetMin = targetMin;
			this.targetMax = targetMax;
		}

		/**
		 * Creates a new instance.
		 * 
		 * @return The new instance
		 */
		public static Cardinality create(String sourceMax, String targetMin, String targetMax) {
			return new CardinalityImpl(sourceMax, targetMin, targetMax);
		}

		@Override
		public String getSourceMax() {
			return sourceMax;
		}

		@Override
		public String getTargetMin() {
			return targetMin;
		}

		@Override
		public String getTargetMax() {
			return targetMax;
		}
	}

	private static class CdsAssociationTypeImpl extends CdsAnnotatableImpl implements CdsAssociationType {
		private final Cardinality cardinality;
		private final boolean isComposition;
		private final Optional<CqnPredicate> onCondition;
		/**
		 * The impl holds its own LinkedHashSet, filled from the builder's set, so key order is
		 * kept.
		 */
		private final Set<CqnElementRef> keyElements = new LinkedHashSet<>();

		private CdsEntity target;
		private CdsStructuredType targetAspect;

		private CdsAssociationTypeImpl(Collection<CdsAnnotation<?>> annotations, Cardinality cardinality,
				boolean isComposition, CqnPredicate onCondition, Set<CqnElementRef> keyElements, String doc) {
			super(annotations, doc);
			this.cardinality = cardinality;
			this.isComposition = isComposition;
			this.onCondition = Optional.ofNullable(onCondition);
			this.keyElements.addAll(keyElements);

		}

		@Override
		public CdsEntity getTarget() {
			return target;
		}

		/**
		 * Only build calls this, after the instance is already cached.
		 */
		private void setTarget(CdsEntity target) {
			this.target = target;
		}

		@Override
		public Optional<CdsStructuredType> getTargetAspect() {
			return Optional.ofNullable(targetAspect);
		}

		private void setTargetAspect(CdsStructuredType target) {
			this.targetAspect = target;
		}

		@Override
		public Cardinality getCardinality() {
			return cardinality;
		}

		@Override
		public boolean isComposition() {
			return isComposition;
		}

		@Override
		public Stream<CqnElementRef> refs() {
			return keyElements.stream();
		}

		@Override
		public Optional<CqnPredicate> onCondition() {
			return onCondition;
		}

		/**
		 * Kind is TYPE and the name is null; the qualifier is "cds.Association" even when
		 * isComposition is true.
		 */
		@Override
		public CdsKind getKind() {
			return CdsKind.TYPE;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public String getQualifier() {
			return "cds.Association";
		}
	}
}
