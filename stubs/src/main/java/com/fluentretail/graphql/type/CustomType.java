// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.graphql.type;

import com.apollographql.apollo.api.ScalarType;

import java.util.Date;

public enum CustomType implements ScalarType {
    DATETIME("DateTime", Date.class),
    JSON("Json", Object.class);

    private final String typeName;
    private final Class javaType;

    CustomType(String typeName, Class javaType) {
        this.typeName = typeName;
        this.javaType = javaType;
    }

    @Override
    public String typeName() {
        return typeName;
    }

    @Override
    public Class javaType() {
        return javaType;
    }
}
