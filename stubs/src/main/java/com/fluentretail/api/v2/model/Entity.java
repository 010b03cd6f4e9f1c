// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.api.v2.model;

public interface Entity {
    String getType();
}
