// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.exceptions;

import java.util.List;

public class RuleNotFoundException extends RuntimeException {
    public RuleNotFoundException(String ruleName, List<String> knownRules) {
        super(String.format("Rule '%s' not found among %s", ruleName, knownRules));
    }
}
