/*
 * Defines the rules the kit's tests run, plus helpers that build and read settings query data.
 * KitBody hands its context to a static Consumer, while its annotations declare the props it
 * accepts and the event it may produce. KitForward re-sends its incoming event under the name
 * given by its to prop.
 */
package com.peltenor.util.test;

import com.fluentretail.rubix.rule.meta.EventInfo;
import com.fluentretail.rubix.rule.meta.ParamInteger;
import com.fluentretail.rubix.rule.meta.ParamString;
import com.fluentretail.rubix.rule.meta.RuleInfo;
import com.fluentretail.rubix.v2.context.Context;
import com.fluentretail.rubix.v2.rule.Rule;
import com.peltenor.graphql.queries.settings.GetSettingsQuery;

import java.util.List;
import java.util.function.Consumer;

/**
 * The rules the kit's tests run, and their helpers. Each test sets what KitBody does.
 */
public class KitRules {

    @RuleInfo(name = "KitBody", produces = @EventInfo(eventName = "{name}", status = "{event.status}"))
    @ParamString(name = "name")
    @ParamInteger(name = "n")
    @ParamString(name = "ids")
    public static class KitBody implements Rule {

        /**
         * The field is static and shared by every KitBody instance, so a value left by an earlier
         * test stays in place. If it is null, run throws NullPointerException.
         */
        public static Consumer<Context> body;

        @Override
        public void run(Context context) {
            body.accept(context);
        }
    }

    @RuleInfo(name = "KitForward", produces = @EventInfo(eventName = "{to}", entityType = "EVENT_TYPE", entitySubtype = "EVENT_SUBTYPE"))
    @ParamString(name = "to")
    public static class KitForward implements Rule {

        @Override
        public void run(Context context) {
            context.action().sendEvent(context.getEvent().toBuilder().name(context.getProp("to")).build());
        }
    }

    static GetSettingsQuery settingsQuery() {
        return GetSettingsQuery.builder().build();
    }

    /**
     * Builds Data with only location set, holding one edge whose node has id 1, name a and the
     * given value.
     */
    static GetSettingsQuery.Data settings(String value) {
        return new GetSettingsQuery.Data(new GetSettingsQuery.Location(List.of(
            new GetSettingsQuery.Edge(new GetSettingsQuery.Node("1", "a", value, null)))), null, null, null);
    }

    /**
     * Reads the value of the first location node; an argument that is not GetSettingsQuery.Data
     * throws ClassCastException.
     */
    static String value(Object settings) {
        return ((GetSettingsQuery.Data) settings).location().edges().get(0).node().value();
    }
}
