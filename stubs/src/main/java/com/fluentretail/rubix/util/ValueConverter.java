// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fluentretail.api.client.ObjectMapperFactory;

import java.util.Collections;
import java.util.List;

public class ValueConverter {
    public static <T> T convert(Object value, Class<T> type) {
        return value == null ? null : ObjectMapperFactory.get().convertValue(value, type);
    }

    public static <T> List<T> convertList(Object value, Class<T> itemType) {
        if (value == null) {
            return Collections.emptyList();
        }
        ObjectMapper mapper = ObjectMapperFactory.get();
        return mapper.convertValue(value, mapper.getTypeFactory().constructCollectionType(List.class, itemType));
    }
}
