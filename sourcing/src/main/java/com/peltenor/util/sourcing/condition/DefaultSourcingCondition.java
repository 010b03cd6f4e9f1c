/*
 * Evaluates one condition, read from JSON as path, operator, scope and value, against a context
 * JSON tree. evaluateWithResult resolves the path first. An array result has its nested arrays
 * flattened into leaf nodes, and the per-leaf results are combined according to the scope. Any
 * other result is tested once, and the scope is ignored. Each leaf is turned into a plain Java
 * value and passed, with the configured value, to the operator that the registry returns for the
 * operator name.
 */
package com.peltenor.util.sourcing.condition;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltenor.util.core.JsonUtils;
import com.peltenor.util.sourcing.condition.operator.SourcingConditionOperator;
import com.peltenor.util.sourcing.condition.operator.SourcingConditionOperatorRegistry;

import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 *
 * <pre>
 * Example:  Default Sourcing Conditions
 * Conditions:
 * 1. acquisition.avail > 10
 * 2. order.attributes.customerClass equals PLATINUM, ignoring case
 *  {
 *      "path": "${acquisition.avail}",
 *      "value": "10",
 *      "operator": ">",
 *      "conditionScope": "ALL"
 *  }
 *  {
 *      "path": "${order.attributes.customerClass}",
 *      "value": "PLATINUM",
 *      "operator": "equalsIgnoreCase",
 *      "conditionScope": "ALL"
 *  }
 * </pre>
 */
public class DefaultSourcingCondition implements SourcingCondition {

    /**
     * Shared mapper, used only to turn value nodes into plain Java values.
     */
    protected static final ObjectMapper mapper = new ObjectMapper();

    @JsonProperty
    protected String path;
    @JsonProperty
    protected String operator;
    @JsonProperty
    protected SourcingConditionConstants.SourcingConditionScope conditionScope;
    @JsonProperty
    protected Object value;

    @Override
    public boolean evaluateWithContext(JsonNode sourcingContext) {
        return evaluateWithResult(sourcingContext).isPassed();
    }

    @Override
    public ConditionEvaluationResult evaluateWithResult(JsonNode sourcingContext) {
        JsonNode contextNode = JsonUtils.getPath(sourcingContext, path);
        if (contextNode.isArray()) {
            // flatten is called twice because a stream can be consumed only once. For example,
            // [[1,2],[3]] yields the actual value [1,2,3].
            return ConditionEvaluationResult.builder()
                    .passed(doEvaluate(flatten(contextNode)))
                    .actualValue(flatten(contextNode).map(this::getContextNodeValue).collect(Collectors.toList()))
                    .build();
        } else {
            // A node that is neither an array nor a value node, such as an object, makes
            // getContextNodeValue throw.
            return ConditionEvaluationResult.builder()
                    .passed(doEvaluate(contextNode))
                    .actualValue(getContextNodeValue(contextNode))
                    .build();
        }
    }

    /**
     * The scope is required here. On an empty array, ALL and NONE return true and ANY returns
     * false.
     */
    protected boolean doEvaluate(Stream<JsonNode> contextNodeStream) {
        if (conditionScope == null) {
            throw new IllegalArgumentException("Condition scope can not be null");
        }
        switch (conditionScope) {
            case ALL:
                // With avail [5,20] and "> 10", ALL fails and ANY passes. The match stops at the
                // first deciding leaf, so later leaves are never converted or checked.
                return contextNodeStream.allMatch(this::doEvaluate);
            case ANY:
                return contextNodeStream.anyMatch(this::doEvaluate);
            case NONE:
                return contextNodeStream.noneMatch(this::doEvaluate);

            default:
                throw new IllegalStateException("Unexpected condition scope: " + conditionScope);
        }
    }

    protected boolean doEvaluate(JsonNode contextNode) {
        // The configured value is passed as-is, for example the string "10", so any conversion or
        // comparison is left to the operator.
        return getSourcingConditionOperator().evaluate(getContextNodeValue(contextNode), value);
    }

    protected Object getContextNodeValue(JsonNode contextNode) {
        // A JSON null is a value node, so it becomes Java null rather than throwing.
        if (!contextNode.isValueNode()) {
            throw new IllegalArgumentException("Context node must be a value node");
        }
        return mapper.convertValue(contextNode, Object.class);
    }

    protected SourcingConditionOperator getSourcingConditionOperator() {
        return SourcingConditionOperatorRegistry.getSourcingConditionOperator(operator);
    }

    protected Stream<JsonNode> flatten(JsonNode node) {
        // Recurses depth-first in element order. Empty inner arrays contribute no leaves.
        if (node.isArray()) {
            return StreamSupport.stream(node.spliterator(), false).flatMap(this::flatten);
        } else {
            return Stream.of(node);
        }
    }
}
