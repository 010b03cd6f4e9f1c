/*
 * Builds a query for one entity by id, assembling its text at run time from an entity root field
 * and a list of selections, and reads the reply back as JSON. The id travels as the single
 * variable $id, while the root field and the selections are written into the text itself.
 * responseFieldMapper reads the whole root field as one JSON value and nests it under the root
 * field's name.
 */
package com.peltenor.util.dynamic.graphql;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fluentretail.graphql.type.CustomType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads one entity by id, with the fields chosen at run time. The entity comes back as JSON, under
 * its root field name, in a {@link DynamicDataTypes.QueryDynamicData}.
 */
public final class DynamicEntityQuery implements Query<DynamicDataTypes.QueryDynamicData, DynamicDataTypes.QueryDynamicData, DynamicEntityQuery.Variables> {

    private static final OperationName OPERATION_NAME = () -> "DynamicEntityQuery";

    private final String entity;
    private final List<String> fields;
    private final Variables variables;

    /**
     * @param entity the query's root field for the entity, e.g. "order"
     * @param id     the entity's id
     * @param fields the fields to select, each a name or a name with its own selection
     */
    public DynamicEntityQuery(String entity, String id, List<String> fields) {
        this.entity = entity;
        this.fields = fields;
        this.variables = new Variables(id);
    }

    @Override
    public String queryDocument() {
        // Rebuilt on every call from entity and fields, with one selection per line. With entity
        // "order" and fields ["id", "status"], the text is query DynamicEntityQuery($id: ID!) {
        // order(id: $id) { id status } }, laid out over several lines.
        return "query DynamicEntityQuery($id: ID!) {\n  " + entity + "(id: $id) {\n    "
                + String.join("\n    ", fields) + "\n  }\n}";
    }

    @Override
    public Variables variables() {
        return variables;
    }

    @Override
    public ResponseFieldMapper<DynamicDataTypes.QueryDynamicData> responseFieldMapper() {
        // The field's arguments point id at the $id variable, matching the text. Its JSON type
        // makes the reader return the entity's whole selection as one value instead of reading it
        // field by field.
        ResponseField.CustomTypeField field = ResponseField.forCustomType(entity, entity,
                new UnmodifiableMapBuilder<String, Object>(1).put("id",
                        new UnmodifiableMapBuilder<String, Object>(2).put("kind", "Variable").put("variableName", "id").build()).build(),
                true, CustomType.JSON, Collections.<ResponseField.Condition>emptyList());
        // Putting the value under the entity key gives data the same shape as the response, for
        // example {"order": {...}}.
        return reader -> new DynamicDataTypes.QueryDynamicData(
                JsonNodeFactory.instance.objectNode().set(entity, reader.<JsonNode>readCustomType(field)));
    }

    @Override
    public DynamicDataTypes.QueryDynamicData wrapData(DynamicDataTypes.QueryDynamicData data) {
        return data;
    }

    @Override
    public OperationName name() {
        return OPERATION_NAME;
    }

    @Override
    public String operationId() {
        return "DynamicEntityQuery";
    }

    public static final class Variables extends Operation.Variables {
        private final String id;

        Variables(String id) {
            this.id = id;
        }

        @Override
        public Map<String, Object> valueMap() {
            return Collections.singletonMap("id", id);
        }

        @Override
        public InputFieldMarshaller marshaller() {
            return writer -> writer.writeString("id", id);
        }
    }
}
