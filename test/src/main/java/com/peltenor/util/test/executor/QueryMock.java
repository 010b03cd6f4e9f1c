package com.peltenor.util.test.executor;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.fluentretail.api.v2.client.ReadOnlyFluentApiClient;
import com.google.common.collect.ImmutableList;

/**
 * Answers one query class on a mocked api client.
 */
public interface QueryMock {

    void mockFor(ReadOnlyFluentApiClient client);

    /**
     * Answers from JSON response files on the classpath, one file per call in order.
     */
    static <D extends Operation.Data, T, V extends Operation.Variables, Q extends Query<D, T, V>> QueryMock of(Class<Q> query, String file, String... moreFiles) {
        return new QueryFileMock<>(query, file, ImmutableList.copyOf(moreFiles));
    }

    /**
     * Answers with data objects built in memory, one per call in order.
     */
    @SafeVarargs
    static <D extends Operation.Data, T, V extends Operation.Variables, Q extends Query<D, T, V>> QueryMock of(Class<Q> query, D data, D... moreData) {
        return new QueryInMemoryMock<>(query, data, moreData);
    }
}
