/*
 * Builds the state a rule sees when run under test and records what the rule does. A generator
 * holds one event queue, one action list, an API client and a primary entity, and every
 * RuleTestContext from forRule or noRule, and every RuleContext made from it, reads and writes
 * that same state, so actions and events from several rules run through one generator pile up
 * together. The head of the queue is the current event: nextEvent drops it to move on, and
 * hasNextEvent tells whether anything waits behind it. The static of factories build the first
 * event and the entity derived from it.
 */
package com.peltenor.util.test.executor;

import com.peltenor.util.test.TestUtils;
import com.fluentretail.api.v2.client.ReadOnlyFluentApiClient;
import com.fluentretail.api.v2.model.Entity;
import com.fluentretail.rubix.action.Action;
import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.exceptions.RuleNotFoundException;
import com.fluentretail.rubix.util.ValueConverter;
import com.fluentretail.rubix.v2.action.ActionFactory;
import com.fluentretail.rubix.v2.context.Context;
import com.fluentretail.rubix.workflow.RuleInstance;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RuleContextGenerator {

    /**
     * Filled by RuleContext.pushAction in call order, so the first and last lookups below follow
     * the order in which the rule emitted actions.
     */
    private final List<Action> actions = new ArrayList<>();

    /**
     * Starts with one event, and nextEvent never removes the last one, so this class's own methods
     * never empty the queue.
     */
    private final LinkedList<Event> eventQueue = new LinkedList<>();

    /**
     * Not final because mockApiClient can swap it after contexts exist; RuleContext.api() reads
     * the field at call time, so existing contexts see the new client.
     */
    private ReadOnlyFluentApiClient api;

    private final Entity primaryEntity;

    private RuleContextGenerator(Event event, ReadOnlyFluentApiClient api, Entity primaryEntity) {
        this.eventQueue.add(event);
        this.api = api;
        this.primaryEntity = primaryEntity;
    }

    public RuleContextGenerator mockApiClient(MockApiClient api) {
        this.api = api.get();
        return this;
    }

    public RuleContextGenerator pushEvent(Event event) {
        // push puts the event at the head, making it the current event at once, unlike
        // RuleContext.pushEvent, which appends behind every queued event.
        eventQueue.push(event);
        return this;
    }

    public List<Action> getActions() {
        return actions;
    }

    public <T extends Action> List<T> getActionsOfType(Class<T> type) {
        // isAssignableFrom also matches subclasses, so asking for Action.class returns every
        // recorded action.
        return actions.stream()
                .filter(a -> type.isAssignableFrom(a.getClass()))
                .map(type::cast)
                .collect(Collectors.toList());
    }

    public <T extends Action> T getFirstActionOfType(Class<T> type) {
        List<T> typedActions = getActionsOfType(type);
        // Returns null rather than throwing when no action of that type was recorded.
        return !typedActions.isEmpty() ? typedActions.get(0) : null;
    }

    public <T extends Action> T getLastActionOfType(Class<T> type) {
        List<T> typedActions = getActionsOfType(type);
        return !typedActions.isEmpty() ? typedActions.get(typedActions.size() - 1) : null;
    }

    public boolean hasNextEvent() {
        // The test is more than one because the head is the event being handled, so a queue of one
        // has nothing after it.
        return eventQueue.size() > 1;
    }

    public boolean nextEvent() {
        if (!hasNextEvent()) {
            return false;
        }
        // Drops the current event so the next queued one becomes the head; the guard above keeps
        // at least one event in the queue.
        eventQueue.poll();
        return true;
    }

    public Event getEvent() {
        return eventQueue.peek();
    }

    public RuleTestContext forRule(RuleInstance rule) {
        return new RuleTestContext(rule);
    }

    public RuleTestContext noRule() {
        return new RuleTestContext(null);
    }

    /**
     * Provides a 'Context' in which to run different
     * rules through a single (and persistent) api instance
     */

    @Value
    public class RuleTestContext {

        RuleInstance rule;

        /**
         * Each call returns a new RuleContext, but all of them share the enclosing generator's
         * queue, actions and client, so nothing recorded is lost between calls.
         */
        public RuleContext context() {
            return new RuleContext();
        }

        public final class RuleContext implements Context {

            @Override
            public String getProp(String name) {
                validateProp(rule.getName(), "String", name);
                return getProp(name, String.class);
            }

            @Override
            public <T> T getProp(String name, Class<T> type) {
                validateProp(rule.getName(), type.getSimpleName(), name);
                // A missing prop, or a null props map, still goes through ValueConverter with
                // null, so the caller gets whatever the converter yields for null of that type.
                return rule.getProps() != null && rule.getProps().containsKey(name) ?
                        ValueConverter.convert(rule.getProps().get(name), type) :
                        ValueConverter.convert(null, type);
            }

            @Override
            public <T> List<T> getPropList(String name, Class<T> itemType) {
                validateProp(rule.getName(), "List of " + itemType.getSimpleName(), name);
                return rule.getProps() != null && rule.getProps().containsKey(name) ?
                        ValueConverter.convertList(rule.getProps().get(name), itemType) :
                        ValueConverter.convertList(null, itemType);
            }

            /**
             * Throws IllegalArgumentException when the rule declares no Param annotation with this
             * name; for example, reading "timeout" from a rule whose annotations only name
             * "status" fails with "undocumented String prop: [timeout]". If RuleRepository has no
             * rule under that name, the check is skipped and only a debug line is logged, so such
             * a rule can read any prop.
             */
            private void validateProp(String ruleName, String type, String prop) {
                try {
                    Annotation annotation = RuleRepository.get(rule).params().get(prop);
                    if (annotation == null) {
                        throw new IllegalArgumentException(
                                String.format("Rule [%s] tried to use an undocumented %s prop: [%s]", ruleName, type, prop)
                        );
                    }
                } catch (RuleNotFoundException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Rule '{}' with prop '{}' of type '{}' not found", ruleName, prop, type);
                    }
                }

            }

            @Override
            public Event getEvent() {
                return eventQueue.peek();
            }

            @Override
            public Entity getEntity() {
                return primaryEntity;
            }

            @Override
            public ReadOnlyFluentApiClient api() {
                return api;
            }

            @Override
            public ActionFactory action() {
                return TestActions.TestActionFactory.of(this);
            }

            @Override
            public Context pushAction(Action action) {
                actions.add(action);
                return this;
            }

            @Override
            public Context pushEvent(Event event) {
                // Appends behind every queued event, so a rule's emitted event becomes current
                // only after nextEvent has moved past those ahead of it.
                eventQueue.add(event);
                return this;
            }
        }
    }

    public static RuleContextGenerator of(ReadOnlyFluentApiClient api) {
        return of(Event.builder().build(), api);
    }

    /**
     * The overrides go through TestUtils.eventWithDefaults first, and the primary entity is taken
     * from that resulting event, so the entity and the event the rule sees come from the same
     * data.
     */
    public static RuleContextGenerator of(Event eventOverrides, ReadOnlyFluentApiClient api) {
        Event event = TestUtils.eventWithDefaults(eventOverrides);
        Entity primaryEntity = TestUtils.entityFromEvent(event);
        return new RuleContextGenerator(event, api, primaryEntity);
    }
}
