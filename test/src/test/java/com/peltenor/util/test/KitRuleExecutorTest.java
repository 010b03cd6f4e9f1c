/*
 * Exercises RuleExecutor on KitBody. Props are passed as a map and converted to the requested
 * types, sent events are checked against the rule's declared output, and API answers come from
 * mocked JSON files or from prebuilt Data objects. Each test assigns KitBody.body before
 * executing, and the lambda records what it observes in seen for the assertions that follow. Mocks
 * registered on an executor persist across its runs until resetApi or replaceApi is called.
 */
package com.peltenor.util.test;

import static com.peltenor.util.test.KitRules.settings;
import static com.peltenor.util.test.KitRules.settingsQuery;
import static com.peltenor.util.test.KitRules.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fluentretail.api.client.ReadOnlyFluentApiClient;
import com.fluentretail.rubix.event.Event;
import com.peltenor.graphql.queries.settings.GetSettingsQuery;
import com.peltenor.util.dynamic.graphql.DynamicDataTypes;
import com.peltenor.util.dynamic.graphql.DynamicEntityQuery;
import com.peltenor.util.dynamic.graphql.GraphQLIntrospectionUtils;
import com.peltenor.util.test.KitRules.KitBody;
import com.peltenor.util.test.executor.MockApiClient;
import com.peltenor.util.test.executor.RuleContextGenerator;
import com.peltenor.util.test.executor.RuleExecutor;
import com.peltenor.util.test.executor.TestActions.LogAction;
import com.peltenor.util.test.executor.TestActions.SendEventAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class KitRuleExecutorTest {

    /**
     * Under JUnit's default lifecycle this list is fresh for each test method.
     */
    private final List<Object> seen = new ArrayList<>();

    @Test
    void runsTheRuleWithItsPropsAndKeepsItsActions() {
        KitBody.body = c -> {
            seen.add(c.getProp("n", Integer.class));
            seen.add(c.getPropList("ids", Integer.class));
            c.action().sendEvent(c.getEvent().toBuilder().name(c.getProp("name")).entityRef("A").build());
            c.action().sendEvent(c.getEvent().toBuilder().name(c.getProp("name")).entityRef("B").build());
        };
        // Here the rule is looked up by its name string rather than its class; the produced events
        // are built from the BOOKED input event, so they keep its status.
        RuleContextGenerator run = RuleExecutor.of("KitBody", Map.of("n", "3", "ids", List.of("1", 2), "name", "Done"))
            .execute(Event.builder().entityStatus("BOOKED").build());

        // The string "3" comes back as Integer 3, and the mixed list ["1", 2] as [1, 2].
        assertEquals(List.of(3, List.of(1, 2)), seen);
        assertEquals(2, run.getActionsOfType(SendEventAction.class).size());
        assertEquals("A", run.getFirstActionOfType(SendEventAction.class).getEvent().getEntityRef());
        assertEquals("B", run.getLastActionOfType(SendEventAction.class).getEvent().getEntityRef());
        // No log action was taken, so the lookup returns null rather than throwing.
        assertNull(run.getFirstActionOfType(LogAction.class));
    }

    @Test
    void refusesUndeclaredPropsAndEvents() {
        // One executor is reused for three bodies; body is read at each execute, so reassigning it
        // between runs changes what runs.
        RuleExecutor rule = RuleExecutor.of(KitBody.class, Map.of("name", "Done"));
        KitBody.body = c -> c.getProp("other");
        // Reading a prop that the rule's annotations don't declare fails with
        // IllegalArgumentException.
        assertTrue(assertThrows(IllegalArgumentException.class, rule::execute).getMessage()
            .contains("undocumented String prop: [other]"));
        KitBody.body = c -> c.action().sendEvent(c.getEvent().toBuilder().name("Other").build());
        // The event name "Other" doesn't match the declared name, which the name prop sets to
        // Done.
        assertTrue(assertThrows(IllegalArgumentException.class, rule::execute).getMessage().contains("hasn't declared"));
        // The name matches, but the declared status is {event.status}, and the test expects
        // SHIPPED not to satisfy it.
        KitBody.body = c -> c.action().sendEvent(c.getEvent().toBuilder().name("Done").entityStatus("SHIPPED").build());
        assertThrows(IllegalArgumentException.class, rule::execute);
    }

    @Test
    void answersFromFilesInTurnRepeatingTheLast() {
        KitBody.body = c -> {
            for (int i = 0; i < 3; i++) {
                seen.add(value(c.api().query(settingsQuery())));
            }
        };
        // The two files answer the first two calls in order, and the third call reuses the last
        // file, giving x, y, y.
        RuleExecutor.of(KitBody.class, null)
            .mockNamedQuery(GetSettingsQuery.class, "kit/settings1.json", "kit/settings2.json").execute();
        assertEquals(List.of("x", "y", "y"), seen);
    }

    @Test
    void keepsMocksUntilResetOrReplaced() {
        ReadOnlyFluentApiClient legacy = Mockito.mock(ReadOnlyFluentApiClient.class);
        KitBody.body = c -> {
            seen.add(c.api().query(settingsQuery()));
            seen.add(c.api().getLegacyClient());
        };
        RuleExecutor rule = RuleExecutor.of(KitBody.class, null)
            .mockNamedQuery(GetSettingsQuery.class, settings("m"), settings("n")).withLegacyClient(legacy);
        rule.execute();
        rule.execute();
        // resetApi drops both the query mocks and the legacy client, so in this run the query and
        // getLegacyClient give null, at indices 4 and 5.
        rule.resetApi().execute();
        // replaceApi installs a prebuilt MockApiClient in place of the executor's own mocks.
        rule.replaceApi(new MockApiClient().mockNamedQuery(GetSettingsQuery.class, settings("r"))).execute();

        assertEquals("m", value(seen.get(0)));
        assertSame(legacy, seen.get(1));
        assertEquals("n", value(seen.get(2)));
        assertNull(seen.get(4));
        assertNull(seen.get(5));
        assertEquals("r", value(seen.get(6)));
    }

    @Test
    void answersDynamicQueriesAndTheSchema() {
        KitBody.body = c -> {
            seen.add(c.api().query(new DynamicEntityQuery("order", "1", List.of("ref"))));
            seen.add(GraphQLIntrospectionUtils.getSchema(c.api()));
        };
        // mockDynamic answers the DynamicEntityQuery from the order file and also serves an
        // introspection schema whose queryType is Query.
        RuleExecutor.of(KitBody.class, null).mockDynamic("kit/order.json").execute();
        assertEquals("O1", ((DynamicDataTypes.QueryDynamicData) seen.get(0)).getData().at("/order/ref").asText());
        assertEquals("Query", ((JsonNode) seen.get(1)).at("/queryType/name").asText());
    }
}
