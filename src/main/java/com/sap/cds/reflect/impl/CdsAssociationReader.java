/*
 * Turns the JSON description of an association or composition element into a
 * CdsAssociationTypeBuilder. read walks the node's non-annotation properties once, collecting
 * target, target aspect, on-condition, key references and the raw cardinality node. After the loop
 * it derives the cardinality, then picks the unmanaged factory when an on-condition was found and
 * the managed one otherwise. Annotations are read as a whole through CdsAnnotationReader. Inline
 * target aspects go through CdsModelReader.readType with the same config, model and resolver.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;
import com.sap.cds.util.ConstantLiteralSealingModifier;
import com.sap.cds.util.StructuredTypeResolver;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reader for a CDS association.
 */
public class CdsAssociationReader {
	/**
	 * Passed to ExpressionVisitor.copy for every parsed on-condition; it is public, so other
	 * classes can use it too.
	 */
	public static final Modifier LITERAL_SEALING_MODIFIER = new ConstantLiteralSealingModifier();

	/**
	 * Static, so one collector is shared by all readers; it gets the unsupported path keys and
	 * unrecognized properties.
	 */
	private static final IssueCollector issueCollector = IssueCollectorFactory
			.getIssueCollector(CdsAssociationReader.class);

	/**
	 * Gives named targets and aspects, and is handed on with structResolver when an inline aspect
	 * is read.
	 */
	private final CdsModelBuilder model;
	private final StructuredTypeResolver structResolver;
	private final CdsModelReader.Config config;

	public CdsAssociationReader(CdsModelReader.Config config, CdsModelBuilder model,
			StructuredTypeResolver structResolver) {
		super();
		this.config = config;
		this.model = model;
		this.structResolver = structResolver;
	}

	/**
	 * Reads a CDS association reference form a JSON node.
	 *
	 * @param path The path of the element
	 * @param csn The JSON object representing the element
	 * @return The association reference
	 */
	public CdsTypeBuilder<? extends CdsAssociationType> read(String path, JsonNode csn) {
		Iterator<Map.Entry<String, JsonNode>> fields = csn.fields();
		boolean isComposition = false;
		CdsEntityBuilder target = null;
		CdsStructuredTypeBuilder<?> targetAspect = null;
		CqnPredicate on = null;
		CdsAssociationType.Cardinality cardinality = null;
		JsonNode cardinalityNode = null;
		Set<CqnElementRef> keyElements = new LinkedHashSet<>();
		String doc = null;

		while (fields.hasNext()) {
			String elementName = fields.next().getKey();
			// Annotation properties are skipped here because CdsAnnotationReader.read picks them
			// up from the same node when the builder is created.
			if (CdsAnnotationReader.isAnnotation(elementName)) {
				continue;
			}
			JsonNode elementValue = csn.get(elementName);
			switch (elementName) {
			case "doc":
				if (config.readDocs()) {
					doc = csn.get(elementName).asText();
				}
				break;
			// Only the exact text "cds.Composition" marks a composition; any other type counts as
			// a plain association.
			case "type":
				// "cardinality" is read after the loop, so it sees isComposition whichever of the two
				// comes first in the JSON.
				isComposition = elementValue.asText().equals("cds.Composition");
				break;
			case "target":
				target = model.getEntity(elementValue.asText());
				break;
			case "targetAspect":
				// An object with "elements" is an inline aspect definition; any other value is
				// read as the text name of a model aspect.
				if (elementValue.has("elements")) {
					targetAspect = readTargetAspect(path, elementValue);
				} else {
					targetAspect = model.getAspect(elementValue.asText());
				}
				break;
			case "cardinality":
				cardinalityNode = elementValue;
				break;
			case "on":
				// The predicate is parsed from the node's JSON text, and a non-null result alone
				// decides the unmanaged path below.
				on = ExpressionVisitor.copy(ExpressionParser.parsePredicate(elementValue.toString()),
						LITERAL_SEALING_MODIFIER);
				break;
			// Each entry becomes a CqnElementRef; the LinkedHashSet keeps JSON order and drops
			// duplicates. A multi-segment ref is still kept and only reported as unsupported.
			case "keys": // fall-through
			case "kind":
				for (JsonNode n : elementValue) {
					CqnElementRef ref = TokenParser.elementRef(n);
					keyElements.add(ref);
					if (ref.size() > 1) {
						issueCollector.unsupported(path, "The association '%s' has a path as key '%s'.", path, ref);
					}
				}
				break;
			// Both properties are accepted without effect here, so they do not reach the
			// unrecognized report.
			case "key": // fall-through
			case "notNull":
				break;
			default:
				issueCollector.unrecognized(path,
						"The association '%s' contains an unrecognized property '%s'.", path, elementName);
			}
		}
		if (cardinalityNode != null) {
			cardinality = readCardinality(path, cardinalityNode, isComposition);
		}
		// Without a cardinality node the association is to-one: a composition gets source max "1",
		// any other association "*", target 0..1.
		if (cardinality == null) {
			String srcMax = isComposition ? "1" : "*";
			cardinality = CdsAssociationTypeBuilder.CardinalityImpl.create(srcMax, "0", "1");
		}

		// An unmanaged association drops the collected keys, since that factory always uses an
		// empty key set.
		if (on != null) {
			return CdsAssociationTypeBuilder.unmanaged(CdsAnnotationReader.read(config, csn), target, cardinality,
					isComposition, on, targetAspect, doc);
		}
		return CdsAssociationTypeBuilder.managed(CdsAnnotationReader.read(config, csn), target, keyElements, cardinality,
				isComposition, targetAspect, doc);
	}

	private CdsStructuredTypeBuilder<?> readTargetAspect(String typeName, JsonNode elementValue) {
		// ObjectNode.put returns the same node, so "kind":"aspect" is added to the caller's JSON
		// itself; convertValue then passes a converted node to readType.
		ObjectNode modifiedJsonNode = ((ObjectNode) elementValue).put("kind", "aspect");
		CdsTypeBuilder<?> builder = CdsModelReader.readType(config, typeName,
				new ObjectMapper().convertValue(modifiedJsonNode, JsonNode.class), model, structResolver);
		// The cast expects readType to give a structured builder for an aspect node.
		return (CdsStructuredTypeBuilder<?>) builder;
	}

	private static CdsAssociationType.Cardinality readCardinality(String path, JsonNode csn,
			boolean isComposition) {
		// Target bounds default to 0..1; all values stay text as in the JSON, so "*" is kept as
		// is.
		String sourceMax = null, targetMin = "0", targetMax = "1";
		Iterator<Map.Entry<String, JsonNode>> fields = csn.fields();
		while (fields.hasNext()) {
			String property = fields.next().getKey();
			switch (property) {
			case "src":
				sourceMax = csn.get(property).asText();
				break;
			case "min":
				targetMin = csn.get(property).asText();
				break;
			case "max":
				targetMax = csn.get(property).asText();
				break;
			// Unknown cardinality properties are only reported; the defaults still apply.
			default:
				issueCollector.unrecognized(path,
						"The association has a cardinality specification with an unrecognized property '%s'",
						property);
			}
		}

		// Example: {"max":"*"} on an association gives source "1", while {"max":"1"} gives source
		// "*"; an explicit "src" is always kept.
		if (sourceMax == null) {
			if (isComposition || targetMax.equals("*")) {
				// composition or to-many target: single source
				sourceMax = "1";
			} else {
				// to-one target: many sources
				sourceMax = "*";
			}
		}

		return CdsAssociationTypeBuilder.CardinalityImpl.create(sourceMax, targetMin, targetMax);
	}
}
