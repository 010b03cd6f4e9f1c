/*
 * Resolves an operator name to a comparison lambda from a fixed table and throws
 * IllegalArgumentException for any name not in it. The six ordering operators share compare, while
 * equals and equalsIgnoreCase compare only the String.valueOf forms.
 */
package com.peltenor.util.sourcing.condition.operator;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The operators a condition can name. Comparisons treat both values as numbers when both read as
 * numbers, so a configured "10" compares with 9.5 as a number; otherwise they compare text.
 */
public class SourcingConditionOperatorRegistry {

    /**
     * The table is built once when the class loads and cannot change, and its names are matched
     * case-sensitively.
     */
    private static final Map<String, SourcingConditionOperator> OPERATORS = ImmutableMap.<String, SourcingConditionOperator>builder()
            .put(">", (actual, expected) -> compare(actual, expected) > 0)
            .put(">=", (actual, expected) -> compare(actual, expected) >= 0)
            .put("<", (actual, expected) -> compare(actual, expected) < 0)
            .put("<=", (actual, expected) -> compare(actual, expected) <= 0)
            .put("==", (actual, expected) -> compare(actual, expected) == 0)
            .put("!=", (actual, expected) -> compare(actual, expected) != 0)
            .put("equals", (actual, expected) -> String.valueOf(actual).equals(String.valueOf(expected)))
            .put("equalsIgnoreCase", (actual, expected) -> String.valueOf(actual).equalsIgnoreCase(String.valueOf(expected)))
            .build();

    public static SourcingConditionOperator getSourcingConditionOperator(String name) {
        SourcingConditionOperator operator = OPERATORS.get(name);
        if (operator == null) {
            throw new IllegalArgumentException("Unknown sourcing condition operator: " + name);
        }
        return operator;
    }

    /**
     * BigDecimal.compareTo ignores scale, so 10 and "10.00" compare as 0. If either side fails to
     * parse, both sides compare as text, so a null actual value compares as the text "null".
     */
    private static int compare(Object actual, Object expected) {
        try {
            return new BigDecimal(String.valueOf(actual)).compareTo(new BigDecimal(String.valueOf(expected)));
        } catch (NumberFormatException e) {
            // The text fallback is case-sensitive and lexicographic, so "apple" < "banana".
            return String.valueOf(actual).compareTo(String.valueOf(expected));
        }
    }
}
