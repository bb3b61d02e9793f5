package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsAnnotation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reader for annotated CDS element.
 */
public class CdsAnnotationReader {
	/**
	 * Registering the deserializer for Object routes every value read by treeToValue with the
	 * unknown type through parseNode, nested maps and lists included.
	 */
	private static ObjectMapper mapper = new ObjectMapper()
			.registerModule(new SimpleModule().addDeserializer(Object.class, new ExpressionDeserializer()));

	private static final JavaType UNKNOWN_TYPE = TypeFactory.unknownType();

	private CdsAnnotationReader() {
	}

	private static class ExpressionDeserializer extends JsonDeserializer<Object> {
		@Override
		public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			return parseNode(ctxt.readTree(p));
		}

		private Object parseNode(JsonNode node) {
			if (node instanceof ObjectNode) {
				ObjectNode obj = (ObjectNode) node;
				// Only objects with more than one member, one of them "=", are tried as
				// expressions, so a lone {"=": ...} stays a map. When tryParseValue returns null,
				// the object falls through to a plain map.
				if (node.size() > 1 && node.has("=")) {
					CqnValue val = TokenParser.tryParseValue(node);
					if (val != null) {
						return val;
					}
				}

				Map<String, Object> map = new HashMap<>(obj.size());
				Iterator<Map.Entry<String, JsonNode>> iterator = obj.fields();
				while (iterator.hasNext()) {
					Map.Entry<String, JsonNode> entry = iterator.next();
					map.put(entry.getKey(), parseNode(entry.getValue()));
				}
				return map;
			} else if (node instanceof ArrayNode array) {
				List<Object> list = new ArrayList<>(array.size());
				for (JsonNode n : array) {
					list.add(parseNode(n));
				}
				return list;
			}
			return com.sap.cds.impl.parser.JsonParser.object(node);
		}
	}

	/**
	 * Reads all annotations from a structured node.
	 *
	 * @param config config for reading from JSON
	 * @param jsonObject The JSON object representing a {@code CdsStructuredType}
	 * @return All annotations found in the JSON object
	 */
	public static List<CdsAnnotation<?>> read(CdsModelReader.Config config, JsonNode jsonObject) {
		return read(config, jsonObject, null);
	}

	/**
	 * Reads all annotations from a structured node. If the node has an element
	 * annotation that indicates that the structured type is independent of tenants,
	 * the given fallback annotation is not added to the result. Otherwise, the
	 * given fallback annotation is added to the result.
	 *
	 * @param config config for reading from JSON
	 * @param jsonObject The JSON object representing a {@code CdsStructuredType}
	 * @param tenantAnnotation Fallback annotation to add if the structured has no
	 * 	element annotation that indicates tenant independency.
	 * @return All annotations found in the JSON object
	 */
	public static List<CdsAnnotation<?>> read(CdsModelReader.Config config, JsonNode jsonObject,
			CdsAnnotation<CqnElementRef> tenantAnnotation) {
		List<CdsAnnotation<?>> list = new ArrayList<>();
		Iterator<Map.Entry<String, JsonNode>> fields = jsonObject.fields();
		boolean addTenantDiscriminator = tenantAnnotation != null;

		while (fields.hasNext()) {
			String name = fields.next().getKey();
			if (!isAnnotation(name) || (!config.includeUIAnnotations() && name.startsWith("@UI."))) {
				continue;
			}

			JsonNode node = jsonObject.get(name);
			// Annotations set to JSON null are neither parsed nor returned, and they do not affect
			// the tenant fallback.
			if (node.isNull()) {
				continue;
			}

			// This annotation fails the whole read rather than being skipped.
			if (name.equals("@cds.java.tenant.discriminator")) {
				throw new CdsException("@cds.java.tenant.discriminator is not supported");
			}

			CdsAnnotation<?> annotation = getAnnotation(name, node);

			list.add(annotation);
			if (addTenantDiscriminator && name.equals("@cds.tenant.independent")) {
				// The value must parse to a Boolean or this cast throws. True drops the fallback
				// annotation, and false keeps it.
				addTenantDiscriminator = !(Boolean) annotation.getValue();
			}
		}
		// The fallback always goes last, after all annotations found in the node.
		if (addTenantDiscriminator) {
			list.add(tenantAnnotation);
		}
		return list;
	}

	/**
	 * goodFastHash(160) gives at least 160 bits and is seeded per process, so these hashes only
	 * work as in-memory cache keys. They are not stable across runs.
	 */
	private static final HashFunction HASHER = Hashing.goodFastHash(160);

	private static CdsAnnotation<?> getAnnotation(String name, JsonNode node) {
		// The key joins the removeAt name with the serialized JSON value. Equal annotations on
		// different elements therefore share one cached, already parsed instance.
		String key = CdsAnnotatableImpl.removeAt(name) + ":" + node.toString();
		HashCode hash = HASHER.hashString(key, StandardCharsets.UTF_8);
		return (CdsAnnotation<?>) CdsModelArtifactsCache.getInstance().getAnnotations().get(hash,
				h -> parseAnnotation(name, node));
	}

	private static CdsAnnotation<?> parseAnnotation(String name, JsonNode node) {
		try {
			Object val = mapper.treeToValue(node, UNKNOWN_TYPE);
			return CdsAnnotatableImpl.CdsAnnotationImpl.annotation(name, val);
		} catch (JsonProcessingException e) {
			throw new CqnSyntaxException("Unparsable annotation: " + node.toString(), e);
		}
	}

	/**
	 * Determines if the given key represents an annotation reference.
	 *
	 * @param key an element name
	 * @return {@code true} if this token is an annotation, {@code false} otherwise
	 */
	public static boolean isAnnotation(String key) {
		return key.startsWith("@");
	}
}
