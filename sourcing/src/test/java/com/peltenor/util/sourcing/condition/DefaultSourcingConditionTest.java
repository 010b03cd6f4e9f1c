/*
 * Checks DefaultSourcingCondition objects read from JSON with a path, a value, an operator and an
 * optional conditionScope, evaluated against JSON contexts, together with the operator registry on
 * its own. The cond helper fixes the expected value at '10', eval runs cond with ">" against the
 * shared CONTEXT, and op calls a registry operator directly. Both evaluation entry points are
 * covered: evaluateWithResult gives the pass flag and the resolved value, and evaluateWithContext
 * gives only the flag.
 */
package com.peltenor.util.sourcing.condition;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltenor.util.sourcing.condition.operator.SourcingConditionOperatorRegistry;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DefaultSourcingConditionTest {

    /**
     * Single quotes keep JSON literals readable inside Java strings, and the same mapper both
     * builds the conditions and parses the contexts.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);

    /**
     * lines holds qty arrays nested to different depths, empty is an empty array, and acq.avail is
     * the single scalar 12.
     */
    private static final String CONTEXT = "{'lines': [{'qty': [5, [20]]}, {'qty': [30]}], 'empty': [], 'acq': {'avail': 12}}";

    private static DefaultSourcingCondition cond(String path, String operator, String scope) throws Exception {
        // Path and operator are pasted in unescaped, so they must not contain single quotes; a
        // null scope leaves the conditionScope key out entirely.
        return MAPPER.readValue("{'path': '" + path + "', 'value': '10', 'operator': '" + operator + "'"
                + (scope == null ? "" : ", 'conditionScope': '" + scope + "'") + "}", DefaultSourcingCondition.class);
    }

    private static ConditionEvaluationResult eval(String path, String scope) throws Exception {
        return cond(path, ">", scope).evaluateWithResult(MAPPER.readTree(CONTEXT));
    }

    private static boolean op(String name, Object actual, Object expected) {
        return SourcingConditionOperatorRegistry.getSourcingConditionOperator(name).evaluate(actual, expected);
    }

    @Test
    void conditionsReadFromJsonAreEvaluatedAgainstContext() throws Exception {
        DefaultSourcingCondition avail = MAPPER.readValue("""
                {"path": "${acquisition.avail}", "value": "10", "operator": ">", "conditionScope": "ALL"}""",
                DefaultSourcingCondition.class);
        ConditionEvaluationResult passed = avail.evaluateWithResult(MAPPER.readTree("{\"acquisition\": {\"avail\": 11}}"));
        assertTrue(passed.isPassed());
        // A path that resolves to a scalar reports that one value (11), not a list.
        assertEquals(11, passed.getActualValue());
        ConditionEvaluationResult failed = avail.evaluateWithResult(MAPPER.readTree("{\"acquisition\": {\"avail\": 10}}"));
        assertFalse(failed.isPassed());
        assertEquals(10, failed.getActualValue());

        DefaultSourcingCondition platinum = MAPPER.readValue("""
                {"path": "${order.attributes.customerClass}", "value": "PLATINUM",
                 "operator": "equalsIgnoreCase", "conditionScope": "ALL"}""", DefaultSourcingCondition.class);
        // equalsIgnoreCase lets "Platinum" match the configured "PLATINUM", while "GOLD" does not.
        assertTrue(platinum.evaluateWithContext(MAPPER.readTree("{\"order\": {\"attributes\": {\"customerClass\": \"Platinum\"}}}")));
        assertFalse(platinum.evaluateWithContext(MAPPER.readTree("{\"order\": {\"attributes\": {\"customerClass\": \"GOLD\"}}}")));
    }

    @Test
    void scopesApplyToEveryLeafOfNestedArrays() throws Exception {
        // ${lines.qty} resolves to [[5, [20]], [30]]: leaves 5, 20, 30 against > 10
        ConditionEvaluationResult all = eval("${lines.qty}", "ALL");
        assertFalse(all.isPassed());
        // ALL fails because 5 is not above 10, and the reported value is every leaf flattened in
        // order.
        assertEquals(List.of(5, 20, 30), all.getActualValue());
        // ANY passes on 20 or 30; NONE fails for the same reason.
        assertTrue(eval("${lines.qty}", "ANY").isPassed());
        assertFalse(eval("${lines.qty}", "NONE").isPassed());
        assertTrue(cond("${lines.qty}", ">", "ALL").evaluateWithContext(MAPPER.readTree("{'lines': [{'qty': [11, [20]]}]}")));
        // Every leaf here (1 and 2) is at most 10, so NONE passes.
        assertTrue(cond("${lines.qty}", ">", "NONE").evaluateWithContext(MAPPER.readTree("{'lines': [{'qty': [1, [2]]}]}")));

        // An empty array passes ALL and NONE vacuously but fails ANY, and its reported value is an
        // empty list.
        assertTrue(eval("${empty}", "ALL").isPassed());
        assertFalse(eval("${empty}", "ANY").isPassed());
        assertTrue(eval("${empty}", "NONE").isPassed());
        assertEquals(List.of(), eval("${empty}", "NONE").getActualValue());
    }

    @Test
    void errorPaths() throws Exception {
        // scope is needed only for arrays
        assertTrue(eval("${acq.avail}", null).isPassed());
        // An array result with no scope throws, while the scalar above needs none.
        assertThrows(IllegalArgumentException.class, () -> eval("${lines.qty}", null));
        // Paths that resolve to objects rather than scalar leaves throw, even with a scope given.
        assertThrows(IllegalArgumentException.class, () -> eval("${lines}", "ANY"));
        assertThrows(IllegalArgumentException.class, () -> eval("${acq}", "ANY"));
        // The unknown name "=~" reaches the registry lookup, which throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> cond("${acq.avail}", "=~", "ALL").evaluateWithContext(MAPPER.readTree(CONTEXT)));
    }

    @Test
    void operatorsCompareNumbersAsNumbersAndTextAsText() {
        // Both sides read as numbers, so 9.5 < 10 and ">" is false; compared as text, "9.5" would
        // sort after "10".
        assertFalse(op(">", 9.5, "10"));
        assertTrue(op("<", 9.5, "10"));
        assertTrue(op("==", 10.0, "10"));
        assertFalse(op("!=", 10.0, "10"));
        // BigDecimal comparison ignores scale, so 10 equals "10.00".
        assertTrue(op(">=", 10, "10.00"));
        assertFalse(op("<=", 11, "10"));
        assertTrue(op("<", "apple", "banana"));
        // equals is case-sensitive, unlike equalsIgnoreCase below.
        assertFalse(op("equals", "platinum", "PLATINUM"));
        assertTrue(op("equals", "PLATINUM", "PLATINUM"));
        assertTrue(op("equalsIgnoreCase", "platinum", "PLATINUM"));
    }
}
