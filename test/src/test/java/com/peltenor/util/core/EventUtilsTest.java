/*
 * Checks EventUtils forwarding, scheduling and attribute helpers against a RuleContextGenerator
 * that records each action a context takes. sent() reads the recorded SendEventActions back in the
 * order they were sent. Under JUnit's default lifecycle, each test gets a fresh generator and
 * inbound event, so recorded actions never leak between tests. The expectations pin which fields
 * are copied from the inbound event, which are replaced, and how the schedule is derived.
 */
package com.peltenor.util.core;

import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.v2.context.Context;
import com.google.common.collect.ImmutableMap;
import com.peltenor.util.test.executor.RuleContextGenerator;
import com.peltenor.util.test.executor.TestActions;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventUtilsTest {

    /**
     * A time 1000 ms after the epoch, far in the past, so a copied schedule can be told apart from
     * one derived from the current time.
     */
    private static final Date PAST = new Date(1000);

    /**
     * The starting event has subtype HD; the forwarding tests below show forwarded events take HD
     * back in place of the inbound CC.
     */
    private final RuleContextGenerator gen = RuleContextGenerator.of(Event.builder().entitySubtype("HD").build(), null);

    // the inbound event: its subtype differs from the loaded entity's type and it carries a schedule
    private final Event inbound = gen.pushEvent(gen.getEvent().toBuilder()
            .entitySubtype("CC").attributes(ImmutableMap.of("k", "v")).scheduledOn(PAST).build()).getEvent();

    private List<Event> sent() {
        // The recorded actions keep their send order, so tests can index into the list by call.
        return gen.getActionsOfType(TestActions.SendEventAction.class).stream().map(TestActions.SendEventAction::getEvent).toList();
    }

    private static void assertScheduledAround(long from, Event event, long to) {
        long at = event.getScheduledOn().getTime();
        // Both bounds are inclusive, and the caller reads the clock before and after the calls to
        // bracket the time chosen inside them.
        assertTrue(from <= at && at <= to);
    }

    @Test
    void forwardWithNewName() {
        EventUtils.forwardInboundEventWithNewName(gen.noRule().context(), "Next");
        EventUtils.forwardInlineEventWithAttributes(gen.noRule().context(), "Inline", ImmutableMap.of("n", 1));
        // A forward copies the inbound event but takes subtype HD and drops the schedule. A
        // name-only forward keeps the attributes, while the inline forward replaces them with the
        // given map.
        Event expected = inbound.toBuilder().name("Next").entitySubtype("HD").scheduledOn(null).build();
        assertEquals(List.of(expected, expected.toBuilder().name("Inline").attributes(ImmutableMap.of("n", 1)).build()), sent());
    }

    @Test
    void forwardCustomInlineEventSchedules() {
        Context ctx = gen.noRule().context();
        Date future = new Date(System.currentTimeMillis() + 60000);
        long before = System.currentTimeMillis();
        EventUtils.forwardCustomInlineEvent(ctx, "Set", b -> b.scheduledOn(future));
        EventUtils.forwardCustomInlineEvent(ctx, "Same", b -> b.scheduledOn(new Date(PAST.getTime())));
        EventUtils.forwardCustomInlineEvent(ctx, "Other", b -> b.rootEntityType("FULFILMENT").scheduledOn(null));
        EventUtils.forwardCustomInlineEvent(ctx, "OtherCopied", b -> b.rootEntityType("FULFILMENT"));
        EventUtils.forwardCustomInlineEvent(ctx, "NoRoot", b -> b.rootEntityType(null));
        long after = System.currentTimeMillis();
        List<Event> sent = sent();
        // A schedule set by the customiser to a time other than the inbound one is kept.
        assertEquals(inbound.toBuilder().name("Set").entitySubtype("HD").scheduledOn(future).build(), sent.get(0));
        // Setting the same time as the inbound schedule, PAST, ends with no schedule at all.
        assertNull(sent.get(1).getScheduledOn());
        // A different root entity type with the schedule cleared gets the current time.
        assertScheduledAround(before, sent.get(2), after);
        // A different root entity type that leaves the copied schedule in place keeps PAST.
        assertEquals(PAST, sent.get(3).getScheduledOn());
        // Clearing the root entity type gives no schedule.
        assertNull(sent.get(4).getScheduledOn());
    }

    @Test
    void cloneAndRenameEventWithoutEntityKeepsSubtype() {
        Context ctx = Mockito.mock(Context.class);
        Mockito.when(ctx.getEvent()).thenReturn(inbound);
        // The mocked context gives no entity, so subtype CC stays; only the name changes and the
        // schedule is dropped.
        assertEquals(inbound.toBuilder().name("Next").scheduledOn(null).build(), EventUtils.cloneAndRenameEvent(ctx, "Next"));
    }

    @Test
    void scheduleEvent() {
        Context ctx = gen.noRule().context();
        Event other = Event.builder().name("Other").rootEntityType("FULFILMENT").build();
        long before = System.currentTimeMillis();
        EventUtils.scheduleEvent(ctx, other, 60);
        EventUtils.scheduleEvent(ctx, "Later", -10);
        long after = System.currentTimeMillis();
        List<Event> sent = sent();
        assertEquals(other, sent.get(0).toBuilder().scheduledOn(null).build());
        // The delay is in seconds: 60 becomes 60000 ms after the current time, and the event is
        // otherwise unchanged.
        assertScheduledAround(before + 60000, sent.get(0), after + 60000);
        // Scheduling by name copies the inbound event with its CC subtype, unlike the forwards.
        // Swapping the schedule to PAST lets the remaining fields be compared directly.
        assertEquals(inbound.toBuilder().name("Later").build(), sent.get(1).toBuilder().scheduledOn(PAST).build());
        // A negative delay is accepted and gives a time 10 s in the past.
        assertScheduledAround(before - 10000, sent.get(1), after - 10000);
    }

    @Test
    void eventAttributes() {
        Event event = EventUtils.appendEventAttribute(inbound, "qty", "5");
        assertEquals(ImmutableMap.of("k", "v", "qty", "5"), event.getAttributes());
        // Adding an attribute whose name already exists throws instead of overwriting it.
        assertThrows(IllegalArgumentException.class, () -> EventUtils.appendEventAttribute(event, "k", "w"));
        // A null attribute value is rejected with a NullPointerException.
        assertThrows(NullPointerException.class, () -> EventUtils.appendEventAttribute(event, "n", null));

        // A HashMap copy is needed because Guava's immutable maps refuse null values.
        Map<String, Object> attributes = new HashMap<>(event.getAttributes());
        attributes.put("n", null);
        Context ctx = RuleContextGenerator.of(Event.builder().attributes(attributes).build(), null).noRule().context();
        // The stored string "5" is converted to Integer 5.
        assertEquals(Optional.of(5), EventUtils.getEventAttributeAs(ctx, "qty", Integer.class));
        // An attribute set to null and one that is absent both give an empty Optional.
        assertEquals(Optional.empty(), EventUtils.getEventAttributeAs(ctx, "n", String.class));
        assertEquals(Optional.empty(), EventUtils.getEventAttributeAs(ctx, "missing", String.class));
    }
}
