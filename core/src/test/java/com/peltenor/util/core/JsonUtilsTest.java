/*
 * Exercises JsonUtils conversions between plain objects, maps, JSON nodes and text, its schema
 * generation, its comparison of raw strings with typed nodes, and its path lookup. Expected nodes
 * are built through stringToNode via the json helper, so a parsing fault would show on both sides
 * of some assertions. The tests share no state; each one builds its own Item or node.
 */
package com.peltenor.util.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.module.jsonSchema.JsonSchema;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonUtilsTest {

    /**
     * Public fields with no annotations are all that JsonUtils has to bind to, in both directions.
     */
    public static class Item {
        public String name;
        public int qty;
    }

    private static JsonNode json(String json) {
        // Every single quote becomes a double quote, so a literal passed here cannot hold an
        // apostrophe inside a value.
        return JsonUtils.stringToNode(json.replace('\'', '"'));
    }

    @Test
    void pojoToMapAndObjectToNode() {
        Item item = new Item();
        item.name = "a";
        item.qty = 2;
        // ImmutableMap equality compares boxed values, so qty must come back as Integer 2; a Long
        // 2 would not be equal.
        assertEquals(ImmutableMap.of("name", "a", "qty", 2), JsonUtils.pojoToMap(item));
        assertEquals(json("{'name': 'a', 'qty': 2}"), JsonUtils.objectToNode(item));
    }

    @Test
    void convertToPojo() {
        Item item = new Item();
        // An object that is already of the target type comes back as the same instance.
        assertSame(item, JsonUtils.convertToPojo(item, Item.class));
        Map<String, Object> map = ImmutableMap.of("name", "a", "unknown", true);
        ObjectNode node = JsonUtils.objectToNode(map);
        // The extra "unknown" key is ignored rather than failing the conversion, whether the
        // source is a node or a map.
        assertEquals("a", JsonUtils.convertToPojo(node, Item.class).name);
        assertEquals("a", JsonUtils.convertToPojo(map, Item.class).name);
        // A JSON object cannot become an Integer, so both source kinds fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> JsonUtils.convertToPojo(node, Integer.class));
        assertThrows(IllegalArgumentException.class, () -> JsonUtils.convertToPojo(map, Integer.class));
        // A null source throws instead of giving null.
        assertThrows(NullPointerException.class, () -> JsonUtils.convertToPojo(null, Item.class));
    }

    @Test
    void stringToPojoAndNode() {
        assertEquals(2, JsonUtils.stringToPojo("{\"qty\": 2, \"unknown\": 1}", Item.class).qty);
        // With String as the target, text that is not JSON comes back unchanged.
        assertEquals("not json", JsonUtils.stringToPojo("not json", String.class));
        // Malformed text makes stringToPojo throw but makes stringToNode return null, so callers
        // of stringToNode must check for null.
        assertThrows(IllegalArgumentException.class, () -> JsonUtils.stringToPojo("{bad", Item.class));
        assertNull(JsonUtils.stringToNode("{bad"));
    }

    @Test
    void getSchemaForClass() {
        Map<String, JsonSchema> properties = JsonUtils.getSchemaForClass(Item.class).asObjectSchema().getProperties();
        assertTrue(properties.get("name").isStringSchema());
        // An int field maps to an integer schema, not a general number schema.
        assertTrue(properties.get("qty").isIntegerSchema());
    }

    @Test
    void marshallAndEquals() {
        assertTrue(JsonUtils.marshallAndEquals("a", TextNode.valueOf("a")));
        assertTrue(JsonUtils.marshallAndEquals("5", IntNode.valueOf(5)));
        assertFalse(JsonUtils.marshallAndEquals("6", IntNode.valueOf(5)));
        // The string is read by the node's type: "5" as a double equals 5.0.
        assertTrue(JsonUtils.marshallAndEquals("5", DoubleNode.valueOf(5)));
        assertTrue(JsonUtils.marshallAndEquals("TRUE", BooleanNode.TRUE));
        // "yes" is not read as true, so it matches FALSE.
        assertTrue(JsonUtils.marshallAndEquals("yes", BooleanNode.FALSE));
        assertFalse(JsonUtils.marshallAndEquals("5", LongNode.valueOf(5)));
        // A string that cannot be read as the node's number type throws instead of giving false.
        assertThrows(NumberFormatException.class, () -> JsonUtils.marshallAndEquals("x", IntNode.valueOf(5)));
    }

    @Test
    void marshallAndCompare() {
        // A text node compares as text: "10" sorts before "9" because '1' comes before '9'.
        assertTrue(JsonUtils.marshallAndCompare("10", TextNode.valueOf("9")) < 0);
        // An int node compares as a number, so 10 > 9.
        assertTrue(JsonUtils.marshallAndCompare("10", IntNode.valueOf(9)) > 0);
        assertTrue(JsonUtils.marshallAndCompare("9.5", DoubleNode.valueOf(10)) < 0);
        assertEquals(0, JsonUtils.marshallAndCompare("false", BooleanNode.TRUE));
    }

    @Test
    void getPath() {
        JsonNode node = json("{'a': [{'b': [{'c': 1}, {'c': 2}]}, {'b': [{'c': 3}]}], 'x': {'y': 'z'}}");
        // Each step through an array maps over its elements and keeps the nesting: a has two
        // elements whose b lists give [1, 2] and [3].
        assertEquals(json("[[1, 2], [3]]"), JsonUtils.getPath(node, "${a.b.c}"));
        assertEquals(TextNode.valueOf("z"), JsonUtils.getPath(node, "${x.y}"));
        // A key missing inside an array gives one null per element.
        assertEquals(json("[null, null]"), JsonUtils.getPath(node, "${a.q}"));
        // A missing key on an object gives a JSON null node, not a Java null, so isNull can be
        // called on the result.
        assertTrue(JsonUtils.getPath(node, "${x.q.r}").isNull());
    }
}
