/*
 * Builds new events from the inbound event held by a Context and sends them through
 * context.action(). cloneAndRenameEvent is the core path: copy the inbound event, rename it, take
 * its subtype from the context entity, apply an optional builder transformer, then pass it through
 * fixSchedule. fixSchedule compares the new event's root entity type with the inbound one to
 * decide whether to add a schedule or clear the one copied from the inbound event. Other helpers
 * schedule an event a number of seconds ahead, add one attribute, or read an attribute converted
 * through JsonUtils.
 */
package com.peltenor.util.core;

import com.fluentretail.api.v2.model.Entity;
import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.v2.context.Context;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public class EventUtils {
    public static Event cloneAndRenameEvent(Context context, String newEventName) {
        return cloneAndRenameEvent(context, newEventName, null);
    }
    /**
     * The transformer runs after the rename and subtype are set, so it can override either of them
     * as well as any other field.
     */
    public static Event cloneAndRenameEvent(Context context, String newEventName, Function<Event.Builder, Event.Builder> transformer) {
        Event originalEvent = context.getEvent();
        Entity entity = context.getEntity();

        // The subtype is the context entity's type when an entity is present, otherwise the
        // inbound event's own subtype.
        String entitySubtype = (entity == null) ? originalEvent.getEntitySubtype() : entity.getType();

        Event.Builder builder = originalEvent.toBuilder().name(newEventName).entitySubtype(entitySubtype);
        if (transformer != null) {
            builder = transformer.apply(builder);
        }

        Event event = builder.build();

        // True only when the transformer changed scheduledOn. For example, if the inbound event is
        // scheduled and the transformer leaves that value alone, this is false, and fixSchedule
        // clears the copied schedule when the root types match.
        boolean scheduledOnOverridden = !Objects.equals(originalEvent.getScheduledOn(), event.getScheduledOn());

        return fixSchedule(context, event, scheduledOnOverridden);
    }

    public static void forwardInboundEventWithNewName(Context context, String newEventName) {
        context.action().sendEvent(cloneAndRenameEvent(context, newEventName));
    }
    public static void forwardInlineEventWithAttributes(Context context, String eventName, Map<String, Object> attributes) {
        context.action().sendEvent(cloneAndRenameEvent(context, eventName, b -> b.attributes(attributes)));
    }
    public static void forwardCustomInlineEvent(Context context, String eventName, Function<Event.Builder, Event.Builder> transformer) {
        context.action().sendEvent(cloneAndRenameEvent(context, eventName, transformer));
    }

    public static void scheduleEvent(Context context, Event event, int seconds) {
        // The time is taken at the call: seconds 30 gives now plus 30 seconds, and a negative
        // count gives a time in the past. This path skips fixSchedule.
        context.action().sendEvent(event.toBuilder().scheduledOn(Date.from(Instant.now().plusSeconds(seconds))).build());
    }

    public static void scheduleEvent(Context context, String eventName, int seconds) {
        // Copies the inbound event as it is, apart from the name, so its root type and attributes
        // are kept; only scheduledOn is replaced.
        scheduleEvent(context, context.getEvent().toBuilder().name(eventName).build(), seconds);
    }

    public static Event appendEventAttribute(Event event, String attributeName, Object attributeValue) {
        // Guava's ImmutableMap builder rejects null values and, on build, rejects duplicate keys.
        // Appending a name the event already has, or a null value, therefore throws instead of
        // replacing the value.
        return event.toBuilder().attributes(
                ImmutableMap.<String, Object>builder().putAll(event.getAttributes()).put(attributeName, attributeValue).build()
        ).build();
    }

    public static <T> Optional<T> getEventAttributeAs(Context context, String name, Class<T> clazz) {
        // A missing attribute and one stored as null both give an empty Optional; any other value
        // is converted to clazz.
        Object value = context.getEvent().getAttributes().get(name);
        if (value == null) {
            return Optional.empty();
        }
        return Optional.of(JsonUtils.convertToPojo(value, clazz));
    }

    private static Event fixSchedule(Context context, Event event, boolean scheduledOnOverridden) {
        Event fixedEvent = event;

        // A schedule is added only when both root entity types are known and differ, and only if
        // none is set; it defaults to now. In every other case, including either root type being
        // null, a schedule copied unchanged from the inbound event is removed.
        if (fixedEvent.getRootEntityType() != null && context.getEvent().getRootEntityType() != null &&
                !fixedEvent.getRootEntityType().equals(context.getEvent().getRootEntityType())) {
            // different root entity type than the inbound event: make sure the event is scheduled
            if (fixedEvent.getScheduledOn() == null) {
                fixedEvent = fixedEvent.toBuilder().scheduledOn(new Date()).build();
            }
        } else if (fixedEvent.getScheduledOn() != null && !scheduledOnOverridden) {
            // same root and schedule not overridden: drop the schedule copied from the inbound event
            fixedEvent = fixedEvent.toBuilder().scheduledOn(null).build();
        }
        return fixedEvent;
    }

}
