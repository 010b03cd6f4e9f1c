/*
 * Holds one Mockito mock of the v2 api client for a whole run and lets callers register canned
 * answers on it. Each mockNamedQuery builds a QueryMock for a query class and applies it to the
 * mock, then returns this so calls can be chained. get hands the same mock to whoever needs it.
 * Queries that were never registered get Mockito's default answer, which is null.
 */
package com.peltenor.util.test.executor;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.fluentretail.api.v2.client.ReadOnlyFluentApiClient;

import org.mockito.Mockito;

/**
 * A mocked api client that answers the queries registered on it.
 */
public class MockApiClient {

    private final ReadOnlyFluentApiClient client = Mockito.mock(ReadOnlyFluentApiClient.class);

    public ReadOnlyFluentApiClient get() {
        return client;
    }

    public <D extends Operation.Data, T, V extends Operation.Variables, Q extends Query<D, T, V>> MockApiClient mockNamedQuery(Class<Q> query, String file, String... moreFiles) {
        QueryMock.of(query, file, moreFiles).mockFor(client);
        return this;
    }

    @SafeVarargs
    public final <D extends Operation.Data, T, V extends Operation.Variables, Q extends Query<D, T, V>> MockApiClient mockNamedQuery(Class<Q> query, D data, D... moreData) {
        QueryMock.of(query, data, moreData).mockFor(client);
        return this;
    }

    public MockApiClient withLegacyClient(com.fluentretail.api.client.ReadOnlyFluentApiClient legacyClient) {
        // Until this is called, getLegacyClient on the mock returns Mockito's default of null.
        Mockito.when(client.getLegacyClient()).thenReturn(legacyClient);
        return this;
    }
}
