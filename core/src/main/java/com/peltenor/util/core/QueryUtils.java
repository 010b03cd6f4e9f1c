/*
 * Runs GraphQL queries through the context's API client and flattens connection-shaped results
 * into immutable lists. A connection is any object with an accessor ending in "edges" that returns
 * a list, where each edge has an accessor ending in "node". Both accessors are found by reflection
 * from method names, not from known types. Failures give an empty list, or a RubixException when
 * the caller asks for one.
 */
package com.peltenor.util.core;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.fluentretail.rubix.exceptions.RubixException;
import com.fluentretail.rubix.v2.context.Context;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;

public class QueryUtils {

    public static final String CONNECTION_EDGE = "edges";
    public static final String CONNECTION_NODE = "node";


    public static <T extends Operation.Data> T query(Context context, Query<T, ?, ?> query) {
        return context.api().query(query);
    }

    /**
     * Nodes for which the converter returns null are dropped. This matters because ImmutableList
     * cannot hold nulls. For example, three nodes with one mapped to null give a list of two.
     */
    public static <T, R> ImmutableList<R> connectionToList(Object connection, Function<T, R> converter) {
        ImmutableList<T> list = connectionToList(connection, false);
        ImmutableList.Builder<R> builder = ImmutableList.builder();
        list.forEach(node -> {
            R r = converter.apply(node);
            if (r != null) {
                builder.add(r);
            }
        });
        return builder.build();
    }

    public static <T> ImmutableList<T> connectionToList(Object connection) {
        return connectionToList(connection, false);
    }

    public static <T> ImmutableList<T> connectionToList(Object connection, boolean exceptionOnFail) {
        if (connection == null) {
            return ImmutableList.of();
        }
        try {
            Method edgeMethod = null;
            // The first public method whose lower-cased name ends in "edges" is used; getMethods
            // returns methods in no fixed order.
            for (Method m : connection.getClass().getMethods()) {
                if (m.getName().toLowerCase().endsWith("edges")) {
                    edgeMethod = m;
                    break;
                }
            }
            if (edgeMethod == null) {
                throw new NoSuchMethodException();
            }
            List<Object> edges = (List<Object>) edgeMethod.invoke(connection);

            // A null or empty edges list skips the node lookup and falls through to the empty
            // list.
            if (edges != null && edges.size() > 0) {
                Object first = edges.get(0);

                Method nodeMethod = null;
                // The node accessor is looked up only on the first edge and then invoked on every
                // edge, so all edges must share that accessor.
                for (Method m : first.getClass().getMethods()) {
                    if (m.getName().toLowerCase().endsWith("node")) {
                        nodeMethod = m;
                        break;
                    }
                }
                if (nodeMethod == null) {
                    throw new NoSuchMethodException();
                }
                ImmutableList.Builder<T> builder = ImmutableList.builder();
                for (Object o : edges) {
                    builder.add((T) nodeMethod.invoke(o));
                }
                return builder.build();
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Without the flag, a missing accessor or reflection failure is swallowed and an empty
            // list is returned, the same result as a connection with no edges.
            if (exceptionOnFail) {
                throw new RubixException(500, "Object does not appear to be a valid connection object: " + connection);
            }
        }
        return ImmutableList.of();
    }
}
