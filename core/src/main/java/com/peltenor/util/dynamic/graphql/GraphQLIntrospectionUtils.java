package com.peltenor.util.dynamic.graphql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fluentretail.api.v2.client.ReadOnlyFluentApiClient;
import com.peltenor.graphql.queries.introspection.IntrospectionQuery;

/**
 * Loads the API's schema once, through the introspection query, and keeps it for the JVM.
 */
public class GraphQLIntrospectionUtils {

    private static JsonNode schema;

    public static boolean isSchemaLoaded() {
        return schema != null;
    }

    public static synchronized JsonNode getSchema(ReadOnlyFluentApiClient client) {
        if (schema == null) {
            schema = client.query(new IntrospectionQuery()).__schema();
        }
        return schema;
    }
}
