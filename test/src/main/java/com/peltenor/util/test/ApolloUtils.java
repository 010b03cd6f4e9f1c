/*
 * Turns a mutation's variables back into a typed value by writing them as JSON into an in-memory
 * okio Buffer. The Apollo JSON writer uses the custom scalar adapters from QueryFileMock.ADAPTERS,
 * then the text is parsed and the named field is converted with JsonUtils.
 */
package com.peltenor.util.test;

import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.internal.json.InputFieldJsonWriter;
import com.apollographql.apollo.internal.json.JsonWriter;
import com.apollographql.apollo.response.ScalarTypeAdapters;
import com.peltenor.util.core.JsonUtils;
import com.peltenor.util.test.executor.QueryFileMock;

import java.io.IOException;

import okio.Buffer;

public class ApolloUtils {

    /**
     * Writes the mutation's variables as JSON, the way they would be sent, and converts the named
     * one to the given type.
     */
    public static <T> T getMutationVariable(Mutation mutation, String name, Class<T> type) {
        Buffer buffer = new Buffer();
        try (JsonWriter jsonWriter = JsonWriter.of(buffer)) {
            // The marshaller writes only fields, so the surrounding begin and end calls are needed
            // to make one complete JSON object.
            jsonWriter.beginObject();
            mutation.variables().marshaller().marshal(new InputFieldJsonWriter(jsonWriter, new ScalarTypeAdapters(QueryFileMock.ADAPTERS)));
            jsonWriter.endObject();
        } catch (IOException e) {
            throw new RuntimeException("Failed to write the variables of mutation " + mutation.name().name(), e);
        }
        // The buffer is read only after the try block has closed the writer. A name that is absent
        // gives null from get, which convertToPojo rejects with a NullPointerException.
        return JsonUtils.convertToPojo(JsonUtils.stringToNode(buffer.readUtf8()).get(name), type);
    }
}
