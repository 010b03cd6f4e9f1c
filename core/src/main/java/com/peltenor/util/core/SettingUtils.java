/*
 * Fetches settings with GetSettingsQuery for the inbound event's retailer. Each requested name is
 * resolved across four scopes in this order: location, retailer, account, global. The first scope
 * with a usable value wins. Callers pass a map from result key to setting name: the names go into
 * the query, and the keys label the results. getSettingsByNamespace first finds every setting
 * whose name starts with a prefix, then resolves those names against the same response.
 */
package com.peltenor.util.core;

import com.peltenor.graphql.queries.settings.GetSettingsQuery;
import com.fluentretail.rubix.v2.context.Context;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.javatuples.Pair;

public class SettingUtils {

    /**
     * Appended to a namespace to form the name pattern sent to the query, for example "orders."
     * becomes "orders.%".
     */
    private static final String WILD_CARD = "%";

    public static Setting getSetting(Context context, String key) {
        // The key is used both as the result key and as the setting name, with locationId -1, the
        // same value the overload without a location passes.
        return getSettings(context, ImmutableMap.of(key, key), -1).get(key);
    }

    public static Map<String, Setting> getSettings(Context context, Map<String, String> keys) {
        return getSettings(context, keys, -1);
    }

    public static Map<String, Setting> getSettingsByNamespace(Context context, String key) {
        // The retailer id is parsed from the event's text field, so a non-numeric value throws
        // NumberFormatException before any query is made.
        GetSettingsQuery.Data response = QueryUtils.query(context, GetSettingsQuery.builder()
                .settingsNames(Collections.singletonList(key + WILD_CARD))
                .retailerId(Integer.parseInt(context.getEvent().getRetailerId()))
                .build());
        // Each found name is its own key; the map removes duplicates when the same name appears in
        // several scopes.
        Map<String, String> keys = Maps.newHashMap();
        response.global().edges().forEach(edge -> keys.put(edge.node().name(), edge.node().name()));
        response.account().edges().forEach(edge -> keys.put(edge.node().name(), edge.node().name()));
        response.retailer().edges().forEach(edge -> keys.put(edge.node().name(), edge.node().name()));
        response.location().edges().forEach(edge -> keys.put(edge.node().name(), edge.node().name()));

        // The names come from this response, so it is reused rather than queried a second time.
        return processSettingsResponse(keys, response);
    }

    /**
     * Example: keys {"limit" -> "orders.max"} queries "orders.max" and returns the map entry under
     * "limit".
     */
    public static Map<String, Setting> getSettings(Context context, Map<String, String> keys, int locationId) {
        GetSettingsQuery.Data response = QueryUtils.query(context, GetSettingsQuery.builder()
                .settingsNames(ImmutableList.copyOf(keys.values()))
                .retailerId(Integer.parseInt(context.getEvent().getRetailerId()))
                .locationId(locationId)
                .build());
        return processSettingsResponse(keys, response);
    }

    /**
     * Every requested key gets an entry, even if no scope has it, and then its id and value are
     * null. Within a scope, a non-blank value is preferred over lobValue.
     */
    private static Map<String, Setting> processSettingsResponse(Map<String, String> keys, GetSettingsQuery.Data response) {
        return keys.entrySet().stream().map(e -> {
            Object value = null;
            String id = null;
            Optional<GetSettingsQuery.Edge> loc = response.location().edges().stream().filter(s -> e.getValue().equals(s.node().name())).findFirst();
            if (loc.isPresent()) {
                value = StringUtils.isNotBlank(loc.get().node().value()) ? loc.get().node().value() : loc.get().node().lobValue();
                id = loc.get().node().id();
            }

            // A matched scope can still leave value null, for example when value is blank and
            // lobValue is null, so the search moves on to the next scope. If no later scope
            // matches, the id from the earlier match is kept next to the null value.
            if (value == null) {
                Optional<GetSettingsQuery.Edge1> ret = response.retailer().edges().stream().filter(s -> e.getValue().equals(s.node().name())).findFirst();
                if (ret.isPresent()) {
                    value = StringUtils.isNotBlank(ret.get().node().value()) ? ret.get().node().value() : ret.get().node().lobValue();
                    id = ret.get().node().id();
                }
            }

            if (value == null) {
                Optional<GetSettingsQuery.Edge2> acc = response.account().edges().stream().filter(s -> e.getValue().equals(s.node().name())).findFirst();
                if (acc.isPresent()) {
                    value = StringUtils.isNotBlank(acc.get().node().value()) ? acc.get().node().value() : acc.get().node().lobValue();
                    id = acc.get().node().id();
                }
            }

            if (value == null) {
                Optional<GetSettingsQuery.Edge3> global = response.global().edges().stream().filter(s -> e.getValue().equals(s.node().name())).findFirst();
                if (global.isPresent()) {
                    value = StringUtils.isNotBlank(global.get().node().value()) ? global.get().node().value() : global.get().node().lobValue();
                    id = global.get().node().id();
                }
            }

            // Keys come from a map, so toMap meets no duplicates, and a Setting is never null
            // here.
            return Pair.with(e.getKey(), new Setting(id, e.getValue(), value));
        }).collect(
                Collectors.toMap(Pair::getValue0, Pair::getValue1)
        );
    }

    @Value
    public static class Setting {
        String id;
        String name;
        Object value;

        public <T> Optional<T> as(Class<T> type) {
            // A null value gives an empty Optional. A value already of the requested type is
            // returned unchanged; any other value goes through Jackson conversion, which throws if
            // it cannot be mapped.
            return value == null ? Optional.empty() : Optional.of(JsonUtils.convertToPojo(value, type));
        }
    }
}
