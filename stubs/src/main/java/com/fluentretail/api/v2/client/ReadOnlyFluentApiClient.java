// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.api.v2.client;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;

public interface ReadOnlyFluentApiClient {
    <D extends Operation.Data, T, V extends Operation.Variables> D query(Query<D, T, V> query);

    com.fluentretail.api.client.ReadOnlyFluentApiClient getLegacyClient();
}
