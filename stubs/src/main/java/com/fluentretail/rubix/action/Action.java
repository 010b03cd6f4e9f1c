// Stand-in for the host rule engine's API, written from this repository's callers.
package com.fluentretail.rubix.action;

import com.fluentretail.api.model.event.Event;
import com.fluentretail.rubix.workflow.ServiceManager;

import java.util.List;

public interface Action {
    List<Event> fire(ServiceManager services);
}
