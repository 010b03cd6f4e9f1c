/*
 * Holds the data of a response whose fields are only known at run time, as a single Jackson
 * object.
 */
package com.peltenor.util.dynamic.graphql;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fluentretail.graphql.type.CustomType;

import java.util.Collections;

import lombok.Value;

public class DynamicDataTypes {

    /**
     * The data object of a dynamic query's response, kept as JSON.
     */
    @Value
    public static class QueryDynamicData implements Operation.Data {
        ObjectNode data;

        @Override
        public ResponseFieldMarshaller marshaller() {
            // Writes each top-level property as its own JSON custom field, named by its key, in
            // the order the ObjectNode yields them. An empty object writes nothing.
            return writer -> data.fields().forEachRemaining(field -> writer.writeCustom(
                    ResponseField.forCustomType(field.getKey(), field.getKey(), null, true, CustomType.JSON,
                            Collections.<ResponseField.Condition>emptyList()),
                    field.getValue()));
        }
    }
}
