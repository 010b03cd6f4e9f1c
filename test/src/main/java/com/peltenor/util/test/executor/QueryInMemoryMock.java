package com.peltenor.util.test.executor;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.fluentretail.api.v2.client.ReadOnlyFluentApiClient;

import lombok.Value;

import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * as it sounds - simply an object graph generated in memory for mocking
 * @param <D> the Data class
 * @param <T> the query result type
 * @param <V> the Variables class
 * @param <Q> the Query class
 */
@Value
public class QueryInMemoryMock<D extends Operation.Data, T, V extends Operation.Variables, Q extends Query<D, T, V>> implements QueryMock {

    Class<Q> query;
    D data;
    D[] moreData;

    @Override
    public void mockFor(ReadOnlyFluentApiClient client) {
        // Any argument that is an instance of the query class gets data first, then each of
        // moreData in order. The last answer repeats once they run out.
        Mockito.when(client.query(ArgumentMatchers.isA(query))).thenReturn(data, moreData);
    }
}
