package com.peltenor.example;

import com.fluentretail.rubix.event.Event;
import com.peltenor.graphql.queries.settings.GetSettingsQuery;
import com.peltenor.util.test.executor.RuleContextGenerator;
import com.peltenor.util.test.executor.TestActions;
import com.peltenor.util.test.executor.WorkflowExecutor;

/**
 * Runs the example workflow in memory for an order whose ref is given on the command line, and
 * prints each event the run sent.
 */
public class ExampleMain {

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: ExampleMain <order ref>");
            System.exit(2);
        }
        RuleContextGenerator run = WorkflowExecutor.of("example-workflow.json")
                .mockNamedQuery("EXAMPLE.order.ForwardWithSetting", GetSettingsQuery.class, "example-settings.json")
                .execute(Event.builder().name("OrderCreated").entityRef(args[0]).build());

        for (TestActions.SendEventAction sent : run.getActionsOfType(TestActions.SendEventAction.class)) {
            Event event = sent.getEvent();
            System.out.println("sent " + event.getName() + " for " + event.getEntityRef() + " " + event.getAttributes());
        }
    }
}
