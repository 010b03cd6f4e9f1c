/*
 * Outcome of one condition check: whether it passed, plus the value or values it was checked
 * against.
 */
package com.peltenor.util.sourcing.condition;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder(toBuilder = true)
public class ConditionEvaluationResult {

    private boolean passed;
    private Object actualValue;
}
