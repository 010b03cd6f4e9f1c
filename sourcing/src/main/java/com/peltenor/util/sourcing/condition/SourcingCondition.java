package com.peltenor.util.sourcing.condition;

import com.fasterxml.jackson.databind.JsonNode;

public interface SourcingCondition {

    /**
     * Evaluates the condition against a given sourcing context.
     *
     * @param sourcingContext The context containing the data to evaluate the condition against.
     * @return true if the condition is met, false otherwise.
     */
    boolean evaluateWithContext(JsonNode sourcingContext);

    /**
     * This default fills only the pass flag and leaves actualValue null. Implementations that
     * report the observed value override it, as DefaultSourcingCondition does.
     */
    default ConditionEvaluationResult evaluateWithResult(JsonNode sourcingContext) {
        return ConditionEvaluationResult.builder()
                .passed(evaluateWithContext(sourcingContext))
                .build();
    }
}
