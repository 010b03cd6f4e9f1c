// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.api.model.attribute;

import lombok.Value;

@Value(staticConstructor = "of")
public class Attribute {
    String name;
    Object value;
}
