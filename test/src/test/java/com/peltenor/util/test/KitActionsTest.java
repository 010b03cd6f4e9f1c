/*
 * Runs KitBody with a body that performs one of each kind of action, then reads those actions back
 * from the RuleContextGenerator the executor returns. Each recorded action is checked to expose
 * what the rule passed in. KitMutation is a hand-built Apollo mutation whose variables marshaller
 * writes a fixed input object, so the test can check that the recorded mutate action decodes that
 * input into a plain class. The second test checks that log rejects an immutable attribute list.
 */
package com.peltenor.util.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.Mutation;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.fluentretail.api.model.attribute.Attribute;
import com.peltenor.util.test.KitRules.KitBody;
import com.peltenor.util.test.executor.RuleContextGenerator;
import com.peltenor.util.test.executor.RuleExecutor;
import com.peltenor.util.test.executor.TestActions.LogAction;
import com.peltenor.util.test.executor.TestActions.MutateAction;
import com.peltenor.util.test.executor.TestActions.SendEventAction;
import com.peltenor.util.test.executor.TestActions.WebhookAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KitActionsTest {

    /**
     * The public fields match the keys KitMutation writes, so getMutationInputAs can fill ref and
     * qty.
     */
    public static class Input {
        public String ref;
        public int qty;
    }

    /**
     * A minimal mutation made of a fixed query document and a variables object that nests ref R1
     * and qty 2 under input.
     */
    static class KitMutation implements Mutation<Operation.Data, Operation.Data, Operation.Variables> {

        @Override
        public String queryDocument() {
            return "mutation KitMutation($input: KitInput) { kit(input: $input) { ref } }";
        }

        @Override
        public Operation.Variables variables() {
            return new Operation.Variables() {
                @Override
                public InputFieldMarshaller marshaller() {
                    // The nested writer w writes inside the input object, which gives input: {ref:
                    // "R1", qty: 2}.
                    return writer -> writer.writeObject("input", w -> {
                        w.writeString("ref", "R1");
                        w.writeInt("qty", 2);
                    });
                }
            };
        }

        @Override
        public ResponseFieldMapper<Operation.Data> responseFieldMapper() {
            return null;
        }

        @Override
        public Operation.Data wrapData(Operation.Data data) {
            return data;
        }

        @Override
        public OperationName name() {
            return () -> "KitMutation";
        }

        @Override
        public String operationId() {
            return "KitMutation";
        }
    }

    @Test
    void recordsWhatTheRuleDoes() {
        KitBody.body = c -> {
            c.action().mutation(new KitMutation());
            // The list is wrapped in a new ArrayList because log requires a mutable list, as the
            // second test shows.
            c.action().log("m", "d", new ArrayList<>(List.of(Attribute.of("a", "1"))));
            c.action().postWebhook("hook", c.getEvent());
            // The first sendEvent carries a scheduledOn date and the second does not, so the first
            // and last SendEventAction differ in isFutureDated.
            c.action().sendEvent(c.getEvent().toBuilder().name("Later").scheduledOn(new Date()).build());
            c.action().sendEvent(c.getEvent().toBuilder().name("Later").build());
        };
        // The name prop "Later" fills the {name} placeholder in KitBody's produces annotation, so
        // both Later events count as declared.
        RuleContextGenerator run = RuleExecutor.of(KitBody.class, Map.of("name", "Later")).execute();

        Input input = run.getFirstActionOfType(MutateAction.class).getMutationInputAs(Input.class);
        assertEquals("R1", input.ref);
        assertEquals(2, input.qty);
        LogAction log = run.getFirstActionOfType(LogAction.class);
        assertEquals("m", log.getMessage());
        assertTrue(log.getAttributes().contains(Attribute.of("a", "1")));
        assertEquals("hook", run.getFirstActionOfType(WebhookAction.class).getWebhookEndpoint());
        assertTrue(run.getFirstActionOfType(SendEventAction.class).isFutureDated());
        assertFalse(run.getLastActionOfType(SendEventAction.class).isFutureDated());
    }

    @Test
    void logRefusesAnUnmodifiableList() {
        // List.of() returns an immutable list, so the run fails with the message below.
        KitBody.body = c -> c.action().log("m", "d", List.of());
        assertEquals("Log event only supports a mutable list of attributes",
            assertThrows(RuntimeException.class, RuleExecutor.of(KitBody.class, null)::execute).getMessage());
    }
}
