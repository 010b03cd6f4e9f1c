package com.peltenor.util.test.executor;

import com.apollographql.apollo.CustomTypeAdapter;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ScalarType;
import com.apollographql.apollo.internal.cache.normalized.ResponseNormalizer;
import com.apollographql.apollo.response.OperationResponseParser;
import com.apollographql.apollo.response.ScalarTypeAdapters;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.peltenor.graphql.queries.introspection.IntrospectionQuery;
import com.peltenor.util.core.JsonUtils;
import com.peltenor.util.dynamic.graphql.DynamicDataTypes;
import com.peltenor.util.dynamic.graphql.DynamicEntityQuery;
import com.peltenor.util.dynamic.graphql.GraphQLIntrospectionUtils;
import com.fluentretail.api.client.ObjectMapperFactory;
import com.fluentretail.api.v2.client.ReadOnlyFluentApiClient;
import com.fluentretail.graphql.type.CustomType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import lombok.Value;

import okio.BufferedSource;
import okio.Okio;

import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * Mock to generate a query response using a JSON file.
 * @param <D> the Data class
 * @param <T> the query result type
 * @param <V> the Variables class
 * @param <Q> the Query class
 */
@Value
public class QueryFileMock<D extends Operation.Data, T, V extends Operation.Variables, Q extends Query<D, T, V>> implements QueryMock {

    /**
     * Lookup is by exact parameter class. Any other type, including a subtype or another
     * primitive, gets null.
     */
    private static final Map<Class<?>, Object> DEFAULTS = ImmutableMap.of(
        String.class, "",
        Integer.class, 1,
        List.class, ImmutableList.of(),
        boolean.class, true);

    /**
     * There are certain types which do not automatically have adapters, so provide them
     */
    public static final Map<ScalarType, CustomTypeAdapter> ADAPTERS = ImmutableMap.of(
            CustomType.DATETIME, new DateAdapter(),
            CustomType.JSON, new JsonAdapter()
        );

    Class<Q> query;
    String file;
    List<String> moreFiles;

    /**
     * This map is static, so every instance shares it. Once a query class and file pair is parsed,
     * later mocks reuse that object for the rest of the JVM.
     */
    private static Map<String, Operation.Data> mockDataCache = new HashMap<>();

    /**
     * Will stub query() for the requested query type with responses loaded from classpath files.
     * @param mockClient method to which we'll attach the defined mocked queries
     */
    @Override
    public void mockFor(ReadOnlyFluentApiClient mockClient) {
        // Responses are returned in order: the main file, then each of moreFiles. Mockito repeats
        // the last one once the list is used up.
        Operation.Data first = toOperationData(query, file, mockClient);
        Operation.Data[] others = moreFiles.stream()
                .map(file -> toOperationData(query, file, mockClient))
                .toArray(Operation.Data[]::new);

        // isA matches any argument of the query class, whatever its variables.
        Mockito.when(mockClient.query((Query) ArgumentMatchers.isA(query))).thenReturn(first, others);
    }

    private Operation.Data toOperationData(Class<Q> clazz, String filename, ReadOnlyFluentApiClient client) {
        // The key is the class name joined to the filename, e.g. "a.B" + "x.json" gives
        // "a.Bx.json".
        String key = clazz.getName() + filename;
        if (mockDataCache.containsKey(key)) {
            return mockDataCache.get(key);
        } else if (clazz == DynamicEntityQuery.class) {
            mockDataCache.put(key, loadDynamicQueryResultFromFile(client, filename));
            return mockDataCache.get(key);
        } else {
            mockDataCache.put(key, (Operation.Data) loadQueryResultFromFile(clazz, filename));
            return mockDataCache.get(key);
        }
    }

    /**
     * Apollo-specific code to load a data object response from a JSON blob
     * @param clazz .. query type
     * @param filename .. classpath resource to load
     * @param <D> data-type return
     * @param <T> query return
     * @param <V> v type
     * @param <Q> query type
     * @return data object
     */
    public static <D extends Operation.Data, T, V extends Operation.Variables, Q extends Query<D, T, V>> T loadQueryResultFromFile(Class<Q> clazz,
                                                                                                               String filename) {
        try {
            // use the first declared constructor, filling its arguments with defaults
            @SuppressWarnings("unchecked")
            // the downcasts must happen to use any generic classes - no way around it with assigned value
            Constructor<Q>[] constructors = (Constructor<Q>[]) clazz.getDeclaredConstructors();
            // Reflection returns declared constructors in no guaranteed order, so with several
            // constructors the one chosen is not fixed.
            Constructor<Q> first = constructors[0];
            List<Object> params = ImmutableList.copyOf(first.getParameterTypes())
                    .stream()
                    .map(DEFAULTS::get)
                    .collect(Collectors.toList());

            // E.g. a (String, Integer) constructor is called with ("", 1).
            Q query = constructors[0].newInstance(params.toArray());

            // returning correct Data structures
            OperationResponseParser<D, T> parser = new OperationResponseParser(query,
                    query.responseFieldMapper(),
                    new ScalarTypeAdapters(ADAPTERS),
                    Mockito.mock(ResponseNormalizer.class)
                    );

            ClassLoader classloader = Thread.currentThread().getContextClassLoader();
            InputStream is = classloader.getResourceAsStream(filename);
            // A missing resource yields a null stream, which Okio rejects with
            // IllegalArgumentException; the handler below reports that case as a missing file.
            BufferedSource bufferedSource = Okio.buffer(Okio.source(is));

            return parser.parse(bufferedSource).data();
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException | IOException e) {
            throw new RuntimeException("GQL mock failed for file: " + filename, e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("GQL mock response file doesn't appear to exist: " + filename, e);
        }
    }


    public static DynamicDataTypes.QueryDynamicData loadDynamicQueryResultFromFile(ReadOnlyFluentApiClient mockClient, String filename) {
        // Dynamic results need the schema. If it is not loaded yet, the introspection query is
        // mocked on the same client from the bundled schema file.
        if (GraphQLIntrospectionUtils.isSchemaLoaded() == false) {
            QueryMock.of(IntrospectionQuery.class, "graphql/introspection/schema.json").mockFor(mockClient);
        }
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        InputStream is = classloader.getResourceAsStream(filename);

        return new DynamicDataTypes.QueryDynamicData((ObjectNode) JsonUtils.streamToNode(is));
    }

    public static final class JsonAdapter implements CustomTypeAdapter<Object> {


        /**
         * Input that is not valid JSON comes back as the raw string. A JSON string literal is
         * unwrapped to its text, while objects and arrays stay as JsonNode.
         */
        @Override
        public @Nonnull
        Object decode(@Nonnull String source) {
            JsonNode res;
            try {
                res = ObjectMapperFactory.get().readValue(source, JsonNode.class);
            } catch (IOException e) {
                e.printStackTrace();
                return source;
            }

            // unwrap text nodes to their raw string value
            if (res instanceof TextNode) {
                return ((TextNode) res).asText();
            }

            return res;
        }

        /**
         * Falls back to toString() when serialisation fails.
         */
        @Override
        public @Nonnull
        String encode(@Nonnull Object value) {
            String strValue;
            try {
                strValue = ObjectMapperFactory.get().writeValueAsString(value);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                strValue = value.toString();
            }
            return strValue;
        }
    }

    /**
     * used to map to and fro the ISO-8601 date in the file
     */
    public static final class DateAdapter implements CustomTypeAdapter<Date> {


        final ISO8601DateFormat df = new ISO8601DateFormat();

        /**
         * A quoted JSON string literal is read as a String, which strips the quotes; any other
         * value, such as the bare text that apollo hands over, is parsed as it is.
         */
        @Override
        public @Nonnull Date decode(@Nonnull String value) {
            String strValue = null;

            try {
                try {
                    strValue = ObjectMapperFactory.get().readValue(value, String.class);
                } catch (IOException e) {
                    strValue = value;
                }
                return df.parse(strValue);

            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public @Nonnull String encode(@Nonnull Date value) {
            // The quotes make the output a JSON string literal, matching what decode expects.
            return '"' + df.format(value) + '"';
        }

    }
}
