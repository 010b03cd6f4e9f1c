/*
 * Wraps one shared Jackson ObjectMapper, set at class load to ignore unknown properties, for
 * conversions between objects, maps, JSON trees and text. It also reads dotted paths from trees,
 * fanning out over arrays, and generates JSON schemas with the same mapper. It also compares a
 * string with a scalar node, choosing the conversion by the node's type.
 */
package com.peltenor.util.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.fasterxml.jackson.module.jsonSchema.JsonSchemaGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JsonUtils {
    private static final ObjectMapper mapper = new ObjectMapper();

    private static final JsonSchemaGenerator schemaGen = new JsonSchemaGenerator(mapper);

    static {
        // Static initializers run in text order, so this runs after both fields are built and
        // before any method can use the mapper.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    public static Map<String, Object> pojoToMap(Object pojo) {
        return mapper.convertValue(pojo, new TypeReference<Map<String, Object>>(){});
    }
    public static ObjectNode objectToNode(Object obj) {
        return mapper.valueToTree(obj);
    }

    /**
     * An object already of the target type is returned as is. Both callers in these files screen
     * out null first, since getClass would throw on it.
     */
    public static <T> T convertToPojo(Object unknown, Class<T> type) {
        if (type.isInstance(unknown)) {
            return type.cast(unknown);
        }
        // Comparing class names matches ObjectNode itself but no subclass of it; such a node is
        // written to JSON text and parsed again rather than converted directly.
        if (ObjectNode.class.getName().equals(unknown.getClass().getName())) {
            return stringToPojo(unknown.toString(), type);
        }
        return mapper.convertValue(unknown, type);
    }

    public static <T> T stringToPojo(String json, Class<T> type) {
        try {
            // When the target type is String, the text is returned unparsed instead of being read
            // as a JSON string literal.
            if (type.isInstance(json)) {
                return type.cast(json);
            }
            return mapper.readValue(json, type);
        } catch (IOException e) {
            // Like convertValue, input that does not map onto the type is an exception.
            throw new IllegalArgumentException(e);
        }
    }

    public static JsonNode stringToNode(String json) {
        try {
            return mapper.readTree(json);
        } catch (IOException e) {
            // Unlike stringToPojo, malformed input gives null here rather than an exception, so
            // callers must check for null.
            return null;
        }
    }

    public static JsonNode streamToNode(InputStream json) {
        try {
            return mapper.readTree(json);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads a dotted path such as "${a.b.c}". Where an array is met, the rest of the path is read
     * from each element, so nested arrays give nested results. An absent name gives a null node.
     */
    public static JsonNode getPath(JsonNode node, String path) {
        // The "${" and "}" wrappers are removed only if present, so "a.b" and "${a.b}" both split
        // into [a, b].
        String names = StringUtils.removeEnd(StringUtils.removeStart(path, "${"), "}");
        return getPath(node, Arrays.asList(names.split("\\.")));
    }

    private static JsonNode getPath(JsonNode node, List<String> names) {
        // Recursion stops when the names are used up or the node is JSON null. A missing field,
        // which makes get return null, becomes a NullNode. Because this check runs first, a path
        // that ends on an array returns that array itself.
        if (node == null || node.isNull() || names.isEmpty()) {
            return node == null ? NullNode.getInstance() : node;
        }
        if (node.isArray()) {
            ArrayNode results = mapper.createArrayNode();
            // Example: for {"items":[{"id":1},{"id":2}]} and "items.id", the array is met with
            // [id] left, so each element gives its id and the result is [1,2].
            node.forEach(element -> results.add(getPath(element, names)));
            return results;
        }
        return getPath(node.get(names.get(0)), names.subList(1, names.size()));
    }

    public static JsonSchema getSchemaForClass(Class type) {
        try {
            return schemaGen.generateSchema(type);
        } catch (JsonMappingException e) {
            throw new RuntimeException("Failed to derive schema for class: " + type);
        }
    }

    /**
     * The node's type chooses how the string is parsed: "5" equals IntNode 5. A non-numeric string
     * against a numeric node throws NumberFormatException. Boolean parsing gives true only for
     * "true", ignoring case. Any other node type, such as long, null or object, gives false.
     */
    public static boolean marshallAndEquals(String convertableString, JsonNode node) {
        if (node.isTextual()) {
            return convertableString.equals(node.asText());
        } else if (node.isInt()) {
            return Integer.valueOf(convertableString).equals(node.asInt());
        } else if (node.isDouble()) {
            return Double.valueOf(convertableString).equals(node.asDouble());
        } else if (node.isBoolean()) {
            return Boolean.valueOf(node.asBoolean()).equals(Boolean.valueOf(convertableString));
        }
        return false;
    }

    /**
     * The sign follows compareTo with the string first: "10" against IntNode 9 is positive.
     * Booleans and all other node types return 0, which reads as equal.
     */
    public static int marshallAndCompare(String convertableString, JsonNode node) {
        if (node.isTextual()) {
            return convertableString.compareTo(node.asText());
        } else if (node.isInt()) {
            return Integer.valueOf(convertableString).compareTo(node.asInt());
        } else if (node.isDouble()) {
            return Double.valueOf(convertableString).compareTo(node.asDouble());
        }
        return 0;
    }
}
