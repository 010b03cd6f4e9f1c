/*
 * Supplies helpers for single-rule tests: it finds rule classes, fills an Event with default
 * fields, builds an entity from an event, loads a workflow JSON resource, and checks the events a
 * rule sent against its @RuleInfo produces declarations. The check reads the SendEventAction
 * entries recorded by the RuleContextGenerator from a start index, renders each declared EventInfo
 * template against the rule's test context, and compares name, entity type, subtype and status
 * case-insensitively. It throws on the first sent event that no declaration matches, and logs each
 * failed comparison on the way.
 */
package com.peltenor.util.test;

import com.peltenor.util.core.JsonUtils;
import com.peltenor.util.test.executor.RuleContextGenerator;
import com.peltenor.util.test.executor.RuleRepository;
import com.peltenor.util.test.executor.TestActions;
import com.fluentretail.api.model.RubixEntity;
import com.fluentretail.api.v2.model.Entity;
import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.rule.meta.EventInfo;
import com.fluentretail.rubix.rule.meta.RuleInfo;
import com.fluentretail.rubix.v2.rule.Rule;
import com.fluentretail.rubix.workflow.RuleInstance;
import com.fluentretail.rubix.workflow.Workflow;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;

/**
 * TestUtils, method collection to avoid duplicate code
 */
@Slf4j
public class TestUtils {


    /**
     * reflection-find all rules annotated with {@link RuleInfo} on the classpath
     * @return Set of rule classes
     */
    public static Set<Class<? extends Rule>> gatherRules() {

        Reflections reflections = new Reflections("");
        // Only subtypes of Rule that carry @RuleInfo are kept; other Rule implementations are
        // dropped from the set.
        return reflections.getSubTypesOf(Rule.class).stream()
                .filter(c -> c.isAnnotationPresent(RuleInfo.class))
                .collect(Collectors.toSet());
    }

    public static Event eventWithDefaults() {
        // Starts from an empty built event so that every listed field takes its default.
        return eventWithDefaults(Event.builder().build());
    }

    public static Event eventWithDefaults(Event event) {
        // A field that is already set is kept and only null fields get a default, so an event with
        // entityType "FULFILMENT" keeps that type but still gets entityId "100". Fields not listed
        // here, such as the flex type, are carried over by toBuilder.
        return event.toBuilder()
                .name(event.getName() == null ? "Single Rule Test" : event.getName())
                .accountId(event.getAccountId() == null ? "FLUENT" : event.getAccountId())
                .retailerId(event.getRetailerId() == null ? "1" : event.getRetailerId())
                .rootEntityType(event.getRootEntityType() == null ? "ORDER" : event.getRootEntityType())
                .rootEntityId(event.getRootEntityId() == null ? "100" : event.getRootEntityId())
                .rootEntityRef(event.getRootEntityRef() == null ? "REF-100" : event.getRootEntityRef())
                .entityType(event.getEntityType() == null ? "ORDER" : event.getEntityType())
                .entityId(event.getEntityId() == null ? "100" : event.getEntityId())
                .entityRef(event.getEntityRef() == null ? "REF-100" : event.getEntityRef())
                .entitySubtype(event.getEntitySubtype() == null ? "HD" : event.getEntitySubtype())
                .entityStatus(event.getEntityStatus() == null ? "CREATED" : event.getEntityStatus())
                .build();
    }

    public static Entity entityFromEvent(Event event) {
        // The event's entitySubtype becomes the entity's type, and flexVersion is always set to 1
        // whatever the event holds.
        return RubixEntity.builder()
                .id(event.getEntityId())
                .ref(event.getEntityRef())
                .entityType(event.getEntityType())
                .type(event.getEntitySubtype())
                .status(event.getEntityStatus())
                .flexType(event.getFlexType())
                .flexVersion(1)
                .build();
    }


    public static Workflow loadWorkflowFromFile(String filename) {
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        // Try-with-resources closes the resource stream whether parsing succeeds or fails.
        try (InputStream is = classloader.getResourceAsStream(filename)) {
            return JsonUtils.convertToPojo(JsonUtils.streamToNode(is), Workflow.class);
        } catch (IOException ex) {
            // An IOException is logged and turned into a null return, so callers must handle a
            // null workflow.
            log.error("Load a workflow from a json file error: ", ex);
            return null;
        }
    }


    public static String getRuleName(String fullNameSpaceRuleName) {

        // Splits on a literal dot, so "com.acme.rules.SendEvent" gives "SendEvent", and a name
        // without dots is returned unchanged.
        String[] rulePaths = fullNameSpaceRuleName.split("\\.");
        if (rulePaths.length > 1) {
            return rulePaths[rulePaths.length - 1];
        }
        return fullNameSpaceRuleName;
    }

    public static void validateEventAgainstProduces(RuleRepository.ExecutableRule executableRule,
                                                    RuleContextGenerator ruleContextGenerator,
                                                    RuleInstance ruleInstance) {
        // Index 0 means every SendEventAction recorded so far is checked.
        validateEventAgainstProduces(executableRule, ruleContextGenerator, ruleInstance, 0);
    }

    public static void validateEventAgainstProduces(RuleRepository.ExecutableRule executableRule,
                                                    RuleContextGenerator ruleContextGenerator,
                                                    RuleInstance ruleInstance,
                                                    int firstEventIndex) {

        RuleInfo ruleInfo = executableRule.info();
        List<TestActions.SendEventAction> eventActions = ruleContextGenerator
            .getActionsOfType(TestActions.SendEventAction.class);
        // Math.min clamps the start, so an index past the end gives an empty sublist and nothing
        // is checked.
        for (TestActions.SendEventAction eventAction : eventActions.subList(Math.min(firstEventIndex, eventActions.size()), eventActions.size())) {
            // check if any of the annotation-declared events match the event in the SEND action
            if (executableRule instanceof RuleRepository.MockExecutableRule == false
                && Arrays.stream(ruleInfo.produces()).noneMatch(eventInfo ->
                    validateEventAgainstProduces(ruleContextGenerator.forRule(ruleInstance), eventInfo, eventAction.getEvent())
                )) {
                // Mock rules skip the check. For any other rule, a sent event that matches none of
                // the declared EventInfo entries throws here; when produces is empty, noneMatch is
                // true, so any sent event throws.
                throw new IllegalArgumentException(String.format("Rule '%s' produced an event it hasn't declared in the `@RuleInfo.produces` annotation: %s",
                    ruleInstance.getName(), eventAction.getEvent()));
            }
        }
    }

    private static String renderFromContext(RuleContextGenerator.RuleTestContext context, String value) {
        // The non-greedy pattern replaces each {...} on its own. For example,
        // "{event.entityType}Created" with a trigger entity type of ORDER renders as
        // "ORDERCreated".
        return replace(value, Pattern.compile("\\{(.*?)}"), m -> {
            String sub = m.group(1);
            if (sub.startsWith("event.")) {
                Event trigger = context.context().getEvent();
                // substring(6) strips the six-character "event." prefix before choosing the
                // trigger field.
                switch (sub.substring(6)) {
                    case "entityType":
                        return StringUtils.defaultString(trigger.getEntityType());
                    case "entitySubtype":
                        return StringUtils.defaultString(trigger.getEntitySubtype());
                    case "status":
                        return StringUtils.defaultString(trigger.getEntityStatus());
                    default:
                        throw new IllegalArgumentException(String.format("No known substitution for `@RuleInfo.produces` template value '%s'", sub));
                }
            } else {
                // Any other placeholder is read as a rule prop, and a missing prop renders as an
                // empty string.
                String prop = context.context().getProp(sub);
                return prop != null ? prop : "";
            }
        });
    }

    private static String replace(String input, Pattern regex, Function<Matcher, String> callback) {
        //Matcher is the class which is used to search for the pattern
        Matcher regexMatcher = regex.matcher(input);
        StringBuffer resultString = new StringBuffer();
        while (regexMatcher.find()) {//Finds Matching Pattern in String
            // quoteReplacement makes a $ or \ in the substituted value literal instead of a group
            // reference.
            regexMatcher.appendReplacement(resultString, Matcher.quoteReplacement(callback.apply(regexMatcher)));
        }
        // appendTail copies the text after the last match; with no match at all it copies the
        // whole input.
        regexMatcher.appendTail(resultString);
        return resultString.toString();
    }

    private static boolean validateEventAgainstProduces(RuleContextGenerator.RuleTestContext context,
                                                        EventInfo info, Event event) {
        // The name is always rendered and compared, so unlike the other fields it is never a
        // wildcard.
        String expectedName = renderFromContext(context, info.eventName());

        if (matches(expectedName, event.getName()) == false) {
            return mismatch("Name", info.eventName(), expectedName, event.getName());
        }

        Event trigger = context.context().getEvent();
        // For example, a declared "EVENT_TYPE" with a trigger type of ORDER expects ORDER, while a
        // blank declaration yields null and accepts any type.
        String expectedType = expectedValue(context, info.entityType(), "EVENT_TYPE", trigger.getEntityType());
        if (matches(expectedType, event.getEntityType()) == false) {
            return mismatch("EntityType", info.entityType(), expectedType, event.getEntityType());
        }

        String expectedSubtype = expectedValue(context, info.entitySubtype(), "EVENT_SUBTYPE", trigger.getEntitySubtype());
        if (matches(expectedSubtype, event.getEntitySubtype()) == false) {
            return mismatch("EntitySubtype", info.entitySubtype(), expectedSubtype, event.getEntitySubtype());
        }

        // Status has no trigger substitution: a blank value or "EVENT_STATUS" both give null,
        // which accepts any status.
        String expectedStatus = StringUtils.isBlank(info.status()) || "EVENT_STATUS".equals(info.status()) ?
            null : renderFromContext(context, info.status());
        if (matches(expectedStatus, event.getEntityStatus()) == false) {
            return mismatch("EntityStatus", info.status(), expectedStatus, event.getEntityStatus());
        }

        return true;
    }

    /**
     * Blank declarations return null as a wildcard, the placeholder copies the triggering event's
     * value (null becomes ""), and anything else is rendered as a template.
     */
    private static String expectedValue(RuleContextGenerator.RuleTestContext context, String declared, String placeholder, String triggeringValue) {
        if (StringUtils.isBlank(declared)) {
            return null;
        } else if (placeholder.equals(declared)) {
            return StringUtils.defaultString(triggeringValue);
        } else {
            return renderFromContext(context, declared);
        }
    }

    private static boolean matches(String expected, String actual) {
        // A null expected value matches anything, and a null actual value is treated as "", so it
        // matches only an empty expected value.
        return expected == null || expected.equalsIgnoreCase(StringUtils.defaultString(actual));
    }

    private static boolean mismatch(String field, String declared, String expected, String actual) {
        // Returning false lets noneMatch in the caller move on to the next declared EventInfo.
        log.error("{} not matching: {} ({}) -vs- {}", field, declared, expected, actual);
        return false;
    }
}
