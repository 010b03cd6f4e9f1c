// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.workflow;

import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@Builder
public class RuleInstance {
    String name;
    Map<String, Object> props;
}
