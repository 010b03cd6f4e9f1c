// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.api.client;

/** The legacy API client; a rule only passes it on. */
public interface ReadOnlyFluentApiClient {
}
