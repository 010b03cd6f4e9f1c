// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.api.client;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperFactory {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static ObjectMapper get() {
        return MAPPER;
    }
}
