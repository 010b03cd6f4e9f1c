/*
 * Checks QueryUtils against a settings query that a mock API client answers from a JSON fixture.
 * query runs the query through a rule context, and connectionToList flattens a connection's edges
 * into a list of nodes, optionally mapping each node. The second test fixes what happens when the
 * argument is not a connection.
 */
package com.peltenor.util.core;

import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.exceptions.RubixException;
import com.peltenor.graphql.queries.settings.GetSettingsQuery;
import com.peltenor.util.test.executor.MockApiClient;
import com.peltenor.util.test.executor.RuleContextGenerator;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class QueryUtilsTest {

    @Test
    void queryAndConnectionToList() {
        MockApiClient api = new MockApiClient().mockNamedQuery(GetSettingsQuery.class, "core/settings.json");
        // The context is built from an empty event with no rule attached, so only the mocked API
        // client affects the query.
        GetSettingsQuery.Data data = QueryUtils.query(RuleContextGenerator.of(Event.builder().build(), api.get()).noRule().context(),
                GetSettingsQuery.builder().build());
        List<GetSettingsQuery.Node> nodes = QueryUtils.connectionToList(data.location());
        // The ids come back in the order of the edges in the fixture.
        assertEquals(List.of("1", "2", "3", "4"), nodes.stream().map(GetSettingsQuery.Node::id).toList());
        // null converter results are dropped
        assertEquals(List.of("glo"), QueryUtils.connectionToList(data.global(), (GetSettingsQuery.Node3 n) -> n.name().equals("g") ? n.value() : null));
    }

    @Test
    void connectionToListOnNoConnection() {
        assertEquals(List.of(), QueryUtils.connectionToList("text"));
        assertEquals(List.of(), QueryUtils.connectionToList("text", n -> n));
        assertEquals(List.of(), QueryUtils.connectionToList(null, true));
        // A non-connection argument gives an empty list unless the boolean flag is true, in which
        // case it throws RubixException; null with the flag still gives an empty list.
        assertThrows(RubixException.class, () -> QueryUtils.connectionToList("text", true));
    }
}
