/*
 * Tests SettingUtils lookups against a mocked settings fixture, checking both the Setting values
 * returned and the variables sent with the query. Each test builds a context whose event carries a
 * retailer id. sentVariables then captures the one query made through the mock client, so each
 * test must trigger exactly one query. The fixture holds some names at several levels, and the
 * tests expect the first level found with a usable value to win.
 */
package com.peltenor.util.core;

import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.v2.context.Context;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.peltenor.graphql.queries.settings.GetSettingsQuery;
import com.peltenor.util.core.SettingUtils.Setting;
import com.peltenor.util.test.executor.MockApiClient;
import com.peltenor.util.test.executor.RuleContextGenerator;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SettingUtilsTest {

    /**
     * This is the target type for Setting.as; the lob setting is expected to map its x field to 5.
     */
    public static class Lob {
        public int x;
    }

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets a fresh
     * mock and verify sees only that test's query.
     */
    private final MockApiClient api = new MockApiClient().mockNamedQuery(GetSettingsQuery.class, "core/settings.json");

    private Context context(String retailerId) {
        return RuleContextGenerator.of(Event.builder().retailerId(retailerId).build(), api.get()).noRule().context();
    }

    private Map<String, Object> sentVariables() {
        ArgumentCaptor<GetSettingsQuery> query = ArgumentCaptor.forClass(GetSettingsQuery.class);
        // verify uses the default times(1), so it fails if the client was queried more than once.
        Mockito.verify(api.get()).query(query.capture());
        return query.getValue().variables().valueMap();
    }

    @Test
    void getSetting() {
        assertEquals(new Setting("1", "a", "loc"), SettingUtils.getSetting(context("7"), "a"));
        // The retailer id string "7" is sent as the integer 7; when no location is given,
        // locationId is -1.
        assertEquals(ImmutableMap.of("settingsNames", ImmutableList.of("a"), "retailerId", 7, "locationId", -1), sentVariables());
    }

    @Test
    void getSettings() {
        // The keys are aliases chosen by the caller and the values are setting names; the third
        // argument becomes locationId.
        Map<String, Setting> settings = SettingUtils.getSettings(context("7"), ImmutableMap.of("first", "a", "second", "a", "other", "b"), 3);
        assertEquals(ImmutableMap.of("first", new Setting("1", "a", "loc"), "second", new Setting("1", "a", "loc"),
                "other", new Setting("6", "b", "ret")), settings);
        // The names are sent in map order, duplicates included, in a single query.
        assertEquals(ImmutableMap.of("settingsNames", ImmutableList.of("a", "a", "b"), "retailerId", 7, "locationId", 3), sentVariables());
    }

    @Test
    void getSettingsByNamespace() {
        Map<String, Setting> settings = SettingUtils.getSettingsByNamespace(context("7"), "ns.");
        assertEquals(ImmutableSet.of("a", "lob", "blank", "b", "r", "c", "ac", "g"), settings.keySet());
        assertEquals(new Setting("13", "g", "glo"), settings.get("g"));
        // The namespace is sent as a single name pattern with % appended.
        assertEquals(ImmutableList.of("ns.%"), sentVariables().get("settingsNames"));
        // A retailer id that isn't numeric fails parsing with NumberFormatException.
        assertThrows(NumberFormatException.class, () -> SettingUtils.getSettingsByNamespace(context("x"), "ns."));
    }

    @Test
    void levelsAreSearchedInOrder() {
        Map<String, Setting> settings = SettingUtils.getSettings(context("1"),
                ImmutableMap.of("b", "b", "c", "c", "blank", "blank", "none", "none", "lob", "lob"));
        assertEquals(new Setting("6", "b", "ret"), settings.get("b"));
        assertEquals(new Setting("9", "c", "acc"), settings.get("c"));
        // a blank value with no lobValue does not stop the search
        assertEquals(new Setting("12", "blank", "glo"), settings.get("blank"));
        // A name found at no level still yields a Setting with a null id and value rather than a
        // missing entry, and as() on it gives Optional.empty.
        assertEquals(new Setting(null, "none", null), settings.get("none"));
        assertEquals(Optional.empty(), settings.get("none").as(Lob.class));
        assertEquals("3", settings.get("lob").getId());
        // The lob setting's value deserializes into Lob through as(), with x equal to 5.
        assertEquals(5, settings.get("lob").as(Lob.class).get().x);
    }
}
