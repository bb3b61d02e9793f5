/*
 * Parses the CSN once and reads each entity and aspect definition into builders that one
 * CdsModelBuilder holds. It then builds only the entities and returns a lookup over them. readType
 * chooses a builder by the shape of each node (association type, elements, items, enum, else
 * simple) and recurses through readElement and items, so nested structures are read depth first.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.JsonParser;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.util.StructuredTypeResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a CSN document into a {@link CdsModel}.
 */
public class CdsModelReader {

	public record Config(boolean includeUIAnnotations, boolean readDocs) {
	}

	private CdsModelReader() {
	}

	/**
	 * Reads each entity and aspect of the document's {@code definitions}.
	 */
	public static CdsModel read(Config config, InputStream csn) {
		JsonNode definitions;
		try {
			// path(), unlike get(), returns a missing node instead of null, so a document without
			// definitions reads as an empty model.
			definitions = new ObjectMapper().readTree(csn).path("definitions");
		} catch (IOException e) {
			throw new CdsException("Unreadable CSN", e);
		}
		CdsModelBuilder model = new CdsModelBuilder();
		StructuredTypeResolver resolver = new StructuredTypeResolver();
		Map<String, CdsEntityBuilder> entityBuilders = new LinkedHashMap<>();
		definitions.fields().forEachRemaining(definition -> {
			String kind = definition.getValue().path("kind").asText();
			if (kind.equals("entity") || kind.equals("aspect")) {
				CdsTypeBuilder<?> builder = readType(config, definition.getKey(), definition.getValue(), model, resolver);
				// Aspects are read too, so their builders get filled, but only entities are built
				// and kept.
				if (builder instanceof CdsEntityBuilder entity) {
					entityBuilders.put(definition.getKey(), entity);
				}
			}
		});
		// All definitions are read before any is built, so every reference finds its elements.
		Map<String, CdsEntity> entities = new HashMap<>();
		// A LinkedHashMap keeps document order, so entities are built in the order they were
		// written.
		entityBuilders.forEach((name, builder) -> entities.put(name, builder.build()));
		return name -> {
			CdsEntity entity = entities.get(name);
			if (entity == null) {
				throw new CdsException("No entity '" + name + "' in the model");
			}
			return entity;
		};
	}

	/**
	 * Reads the type of a definition or an element.
	 */
	public static CdsTypeBuilder<?> readType(Config config, String name, JsonNode csn, CdsModelBuilder model,
			StructuredTypeResolver structResolver) {
		String type = csn.path("type").asText();
		// This check comes first, so an association node with elements or other keys is left
		// wholly to CdsAssociationReader.
		if (type.equals("cds.Association") || type.equals("cds.Composition")) {
			return new CdsAssociationReader(config, model, structResolver).read(name, csn);
		}
		if (csn.has("elements")) {
			String kind = csn.path("kind").asText();
			// Entity and aspect builders come from the shared model builder, so an earlier
			// reference and this definition fill the same builder. Any other structure gets a
			// fresh TYPE builder.
			CdsStructuredTypeBuilder<?> builder = kind.equals("entity") ? model.getEntity(name)
					: kind.equals("aspect") ? model.getAspect(name) : new CdsStructuredTypeBuilder<>(name, CdsKind.TYPE);
			builder.annotations.addAll(CdsAnnotationReader.read(config, csn));
			// Each element's dotted path, such as Books.title, is what readType receives as its
			// name.
			csn.get("elements").fields().forEachRemaining(element -> builder.addElement(
					readElement(config, name + "." + element.getKey(), element.getKey(), element.getValue(), model,
							structResolver)));
			return builder;
		}
		if (csn.has("items")) {
			return new CdsArrayedTypeBuilder(readType(config, name, csn.get("items"), model, structResolver));
		}
		if (csn.has("enum")) {
			Map<String, Object> values = new LinkedHashMap<>();
			// An enumeral without val takes its own name as its value, so {"A": {}} maps A to "A".
			csn.get("enum").fields().forEachRemaining(enumeral -> values.put(enumeral.getKey(),
					enumeral.getValue().has("val") ? JsonParser.object(enumeral.getValue().get("val"))
							: enumeral.getKey()));
			return new CdsEnumTypeBuilder(type, values);
		}
		return new CdsSimpleTypeBuilder(type);
	}

	private static CdsElementBuilder<?> readElement(Config config, String path, String name, JsonNode csn,
			CdsModelBuilder model, StructuredTypeResolver structResolver) {
		JsonNode defaultNode = csn.get("default");
		Object defaultValue = null;
		if (defaultNode != null) {
			// A default given with # is kept by enumeral name. Otherwise val goes through
			// JsonParser.object, so {"val": 0} gives the Integer 0, and a missing or non-scalar
			// val gives null.
			defaultValue = defaultNode.has("#") ? new EnumeralName(defaultNode.get("#").asText())
					: JsonParser.object(defaultNode.path("val"));
		}
		String doc = config.readDocs() && csn.has("doc") ? csn.get("doc").asText() : null;
		// Missing flags read as false, because asBoolean on a missing node returns false.
		return new CdsElementBuilder<>(CdsAnnotationReader.read(config, csn), name,
				readType(config, path, csn, model, structResolver), csn.path("key").asBoolean(),
				csn.path("virtual").asBoolean(), csn.path("notNull").asBoolean(), csn.path("localized").asBoolean(),
				defaultValue, doc);
	}
}
