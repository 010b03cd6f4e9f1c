/*
 * Sends a fixed GraphQL introspection query with no variables and turns the reply into a Data
 * object that holds the whole __schema result as one JSON tree. The client takes the text from
 * queryDocument and reads the reply through the Mapper that responseFieldMapper returns. Data
 * declares the single response field once, and that declaration is used both to read the value and
 * to write it back out through the marshaller.
 */
package com.peltenor.graphql.queries.introspection;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fluentretail.graphql.type.CustomType;

import java.util.Collections;

import javax.annotation.Nullable;

/**
 * Reads the API's schema. The whole {@code __schema} object is kept as a JSON tree, read through
 * the Json scalar. Written in the form the Apollo code generator gives a query.
 */
public final class IntrospectionQuery implements Query<IntrospectionQuery.Data, IntrospectionQuery.Data, Operation.Variables> {
  /**
   * Each field's type is followed through two ofType levels, so a chain of up to three type
   * entries is read, for example NON_NULL around LIST around OBJECT.
   */
  public static final String OPERATION_DEFINITION = "query Introspection {\n"
      + "  __schema {\n"
      + "    queryType { name }\n"
      + "    types {\n"
      + "      kind\n"
      + "      name\n"
      + "      fields { name type { kind name ofType { kind name ofType { kind name } } } }\n"
      + "    }\n"
      + "  }\n"
      + "}";

  public static final String QUERY_DOCUMENT = OPERATION_DEFINITION;

  private static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "Introspection";
    }
  };

  public IntrospectionQuery() {
  }

  @Override
  public String operationId() {
    return "Introspection";
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public IntrospectionQuery.Data wrapData(IntrospectionQuery.Data data) {
    return data;
  }

  @Override
  public Operation.Variables variables() {
    return Operation.EMPTY_VARIABLES;
  }

  @Override
  public ResponseFieldMapper<IntrospectionQuery.Data> responseFieldMapper() {
    return new Data.Mapper();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  public static class Data implements Operation.Data {
    /**
     * Marked as nullable, so the reader may hand back null for __schema and Data then holds a null
     * tree.
     */
    static final ResponseField.CustomTypeField[] $responseFields = {
      ResponseField.forCustomType("__schema", "__schema", null, true, CustomType.JSON, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nullable JsonNode __schema;

    public Data(@Nullable JsonNode __schema) {
      this.__schema = __schema;
    }

    public @Nullable JsonNode __schema() {
      return this.__schema;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      return writer -> writer.writeCustom($responseFields[0], __schema);
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      @Override
      public Data map(ResponseReader reader) {
        // The value comes from whatever adapter is registered for CustomType.JSON. The compiler
        // casts the result to JsonNode for the constructor, so an adapter that yields anything
        // else fails here with a ClassCastException.
        return new Data(reader.readCustomType($responseFields[0]));
      }
    }
  }
}
