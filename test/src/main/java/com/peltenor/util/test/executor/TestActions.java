/*
 * Records what rules ask the platform to do instead of doing it. TestActionFactory wraps each
 * mutation, event, log or webhook call in an immutable action value and pushes it onto the rule
 * context it was built with, so tests can inspect it afterwards. Every action extends BaseAction,
 * whose fire only prints its class and returns an empty list.
 */
package com.peltenor.util.test.executor;

import com.apollographql.apollo.api.Mutation;
import com.peltenor.util.test.ApolloUtils;
import com.fluentretail.api.model.attribute.Attribute;
import com.fluentretail.rubix.action.Action;
import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.v2.action.ActionFactory;
import com.fluentretail.rubix.workflow.ServiceManager;

import java.util.ArrayList;
import java.util.List;

import lombok.Value;

public class TestActions {

  /**
   * Lombok makes the constructor private and exposes a static of(ctx) factory.
   */
  @Value(staticConstructor = "of")
  public static final class TestActionFactory
      implements ActionFactory {

    private final RuleContextGenerator.RuleTestContext.RuleContext ctx;

    @Override
    public void mutation(Mutation mutation) {
      ctx.pushAction(new MutateAction(mutation));
    }

    @Override
    public void mutation(Mutation mutation,
        String mutationDescription) {
      // The description is dropped, so the recorded MutateAction is the same as for the
      // one-argument overload.
      mutation(mutation);
    }

    @Override
    public void sendEvent(Event event) {
      // The event goes onto the context's event stream as well as being logged as an action.
      ctx.pushEvent(event);
      ctx.pushAction(new SendEventAction(event));
    }

    @Override
    public void log(String message,
        String detailedMessage,
        List<Attribute> attributes) {
      // Check that this attributes are mutable as in the real client
      try {
        // Adding to an unmodifiable list throws here, which is reported below. On success the
        // probe attribute stays in the list and is recorded with the LogAction.
        attributes.add(Attribute.of("mutability_test", "success"));
      } catch (Exception e) {
        throw new RuntimeException("Log event only supports a mutable list of attributes");
      }
      ctx.pushAction(new LogAction(ctx.getEvent(), message, detailedMessage, attributes));
    }

    @Override
    public void postWebhook(String webhookEndpoint,
        Event event) {
      ctx.pushAction(WebhookAction.get(webhookEndpoint, event));
    }
  }

  private static class BaseAction
      implements Action {

    @Override
    public List<com.fluentretail.api.model.event.Event> fire(ServiceManager services) {
      System.out.println("Fired action: " + getClass());
      return new ArrayList<>();
    }

  }

  @Value
  public static final class MutateAction
      extends BaseAction {

    public final Mutation mutation;

    public <T> T getMutationInputAs(Class<T> t) {
      // Reads the mutation's "input" variable, converted to the requested type.
      return ApolloUtils.getMutationVariable(mutation, "input", t);
    }

  }

  @Value
  public static final class SendEventAction
      extends BaseAction {

    private final Event event;

    public boolean isFutureDated() {
      // An event counts as future-dated only when scheduledOn is set.
      return event.getScheduledOn() != null;
    }

  }

  @Value
  public static final class LogAction
      extends BaseAction {

    private final Event sourceEvent;
    private final String message;
    private final String detailedMessage;
    private final List<Attribute> attributes;

  }

  @Value
  public static final class WebhookAction
      extends BaseAction {

    private final String webhookEndpoint;
    private final Event event;

    public static WebhookAction get(String webhookEndpoint, Event event) {
      return new WebhookAction(webhookEndpoint, event);
    }

  }

}
