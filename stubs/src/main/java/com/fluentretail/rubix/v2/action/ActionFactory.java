// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.v2.action;

import com.apollographql.apollo.api.Mutation;
import com.fluentretail.api.model.attribute.Attribute;
import com.fluentretail.rubix.event.Event;

import java.util.List;

public interface ActionFactory {
    void mutation(Mutation mutation);

    void mutation(Mutation mutation, String mutationDescription);

    void sendEvent(Event event);

    void log(String message, String detailedMessage, List<Attribute> attributes);

    void postWebhook(String webhookEndpoint, Event event);
}
