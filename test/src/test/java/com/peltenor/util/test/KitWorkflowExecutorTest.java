/*
 * Runs a workflow fixture through WorkflowExecutor, starting from a Start event. The tests check
 * that each event's rulesets run in turn, that mocked or ignored rules take the place of real
 * ones, and that API mocks can be scoped to a single rule. A rule can be named by its full path or
 * by a shorter name.
 */
package com.peltenor.util.test;

import static com.peltenor.util.test.KitRules.settingsQuery;
import static com.peltenor.util.test.KitRules.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fluentretail.rubix.event.Event;
import com.peltenor.graphql.queries.settings.GetSettingsQuery;
import com.peltenor.util.dynamic.graphql.DynamicDataTypes;
import com.peltenor.util.dynamic.graphql.DynamicEntityQuery;
import com.peltenor.util.test.KitRules.KitBody;
import com.peltenor.util.test.executor.WorkflowExecutor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class KitWorkflowExecutorTest {

    /**
     * The workflow fixture that every test here runs.
     */
    private static final String WORKFLOW = "kit/workflow.json";

    private static final Event START = Event.builder().name("Start").build();

    private final List<Object> seen = new ArrayList<>();

    @Test
    void runsTheRulesetsOfEachEventInTurn() {
        // ACCT.start.KitBody runs after KitForward sent Next, which only KitForward declares.
        KitBody.body = c -> seen.add(c.getEvent().getName());
        WorkflowExecutor.of(WORKFLOW).execute(START);
        assertEquals(List.of("Start", "Next"), seen);
    }

    @Test
    void runsMockedAndIgnoredRulesInstead() {
        WorkflowExecutor.of(WORKFLOW)
            .mockRule("ACCT.start.KitForward", c -> {
                seen.add("full");
                c.context().action().sendEvent(Event.builder().name("Next").build());
            })
            .mockRule("KitBody", c -> seen.add("last"))
            .mockRule("nextKitBody", c -> seen.add("joined"))
            .execute(START);
        // The order full, last, joined shows that each mock ran once, in workflow order.
        assertEquals(List.of("full", "last", "joined"), seen);

        seen.clear();
        KitBody.body = c -> seen.add(c.getEvent().getName());
        // With KitForward ignored, Next is never sent, so KitBody sees only Start.
        WorkflowExecutor.of(WORKFLOW).ignoreRules("KitForward").execute(START);
        assertEquals(List.of("Start"), seen);
    }

    @Test
    void givesEachRuleItsOwnMockedApi() {
        KitBody.body = c -> {
            seen.add(c.api().query(settingsQuery()));
            seen.add(c.api().query(new DynamicEntityQuery("order", "1", List.of("ref"))));
        };
        // The settings mock applies only to ACCT.start.KitBody and the dynamic mock only to
        // ACCT.next.KitBody, so each rule's other query returns null, at indices 1 and 2.
        WorkflowExecutor.of(WORKFLOW)
            .mockNamedQuery("ACCT.start.KitBody", GetSettingsQuery.class, "kit/settings1.json")
            .mockDynamic("ACCT.next.KitBody", "kit/order.json")
            .execute(START);
        assertEquals("x", value(seen.get(0)));
        assertNull(seen.get(1));
        assertNull(seen.get(2));
        assertEquals("O1", ((DynamicDataTypes.QueryDynamicData) seen.get(3)).getData().at("/order/ref").asText());
    }
}
