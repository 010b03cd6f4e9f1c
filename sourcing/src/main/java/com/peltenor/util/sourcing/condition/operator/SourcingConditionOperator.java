package com.peltenor.util.sourcing.condition.operator;

/**
 * Compares a value read from the sourcing context with the value a condition is configured with.
 */
@FunctionalInterface
public interface SourcingConditionOperator {

    boolean evaluate(Object actualValue, Object expectedValue);
}
