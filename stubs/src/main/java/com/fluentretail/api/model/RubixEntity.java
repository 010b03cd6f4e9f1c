// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.api.model;

import com.fluentretail.api.v2.model.Entity;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class RubixEntity implements Entity {
    String id;
    String ref;
    String entityType;
    String type;
    String status;
    String flexType;
    Integer flexVersion;
}
