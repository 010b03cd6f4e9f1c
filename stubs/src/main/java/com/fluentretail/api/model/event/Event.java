// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.api.model.event;

/** The legacy event type; only named in {@code Action.fire}. */
public class Event {
}
