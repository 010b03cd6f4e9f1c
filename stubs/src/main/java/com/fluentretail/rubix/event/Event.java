// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.event;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Jacksonized
@Builder(toBuilder = true, builderClassName = "Builder")
public class Event {
    String name;
    String accountId;
    String retailerId;
    String rootEntityType;
    String rootEntityId;
    String rootEntityRef;
    String entityType;
    String entityId;
    String entityRef;
    String entitySubtype;
    String entityStatus;
    String flexType;
    @Builder.Default
    Map<String, Object> attributes = Collections.emptyMap();
    Date scheduledOn;
}
