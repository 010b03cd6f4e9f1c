// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.v2.context;

import com.fluentretail.api.v2.client.ReadOnlyFluentApiClient;
import com.fluentretail.api.v2.model.Entity;
import com.fluentretail.rubix.action.Action;
import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.v2.action.ActionFactory;

import java.util.List;

public interface Context {
    String getProp(String name);

    <T> T getProp(String name, Class<T> type);

    <T> List<T> getPropList(String name, Class<T> itemType);

    Event getEvent();

    Entity getEntity();

    ReadOnlyFluentApiClient api();

    ActionFactory action();

    Context pushAction(Action action);

    Context pushEvent(Event event);
}
