/*
 * Runs one rule by name against a mocked API and hands back the resulting RuleContextGenerator for
 * assertions. A RuleExecutor keeps its MockApiClient across execute calls, so query mocks
 * registered through the mock methods stay in place for later runs until resetApi or replaceApi
 * swaps the client. Each execute looks the rule up in RuleRepository, runs it once against a new
 * generator, then checks the emitted events through TestUtils.validateEventAgainstProduces.
 */
package com.peltenor.util.test.executor;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.peltenor.graphql.queries.introspection.IntrospectionQuery;
import com.peltenor.util.dynamic.graphql.DynamicEntityQuery;
import com.peltenor.util.dynamic.graphql.GraphQLIntrospectionUtils;
import com.peltenor.util.test.TestUtils;
import com.fluentretail.api.client.ReadOnlyFluentApiClient;
import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.rule.meta.RuleInfo;
import com.fluentretail.rubix.v2.rule.Rule;
import com.fluentretail.rubix.workflow.RuleInstance;

import java.util.Map;

public class RuleExecutor {

    /**
     * Not final so resetApi and replaceApi can swap it; execute reads it through api.get() on each
     * run.
     */
    private MockApiClient api = new MockApiClient();

    private final RuleInstance rule;

    private RuleExecutor(RuleInstance rule) {
        this.rule = rule;
    }

    public <D extends Operation.Data, T, V extends Operation.Variables, Q extends Query<D, T, V>> RuleExecutor mockNamedQuery(Class<Q> query, String file, String... moreFiles) {
        api.mockNamedQuery(query, file, moreFiles);
        return this;
    }

    public <D extends Operation.Data, T, V extends Operation.Variables, Q extends Query<D, T, V>> RuleExecutor mockNamedQuery(Class<Q> query, D data, D... moreData) {
        api.mockNamedQuery(query, data, moreData);
        return this;
    }

    public RuleExecutor mockDynamic(String file) {
        api.mockNamedQuery(DynamicEntityQuery.class, file);
        return this;
    }

    public RuleContextGenerator execute() {
        return execute(Event.builder().build());
    }

    public RuleContextGenerator execute(Event eventOverrides) {
        // Registers the introspection schema response on the current client only while
        // GraphQLIntrospectionUtils reports no schema loaded, so later runs skip this step.
        if (!GraphQLIntrospectionUtils.isSchemaLoaded()) {
            QueryMock.of(IntrospectionQuery.class, "graphql/introspection/schema.json")
                    .mockFor(api.get());
        }
        // An unknown name throws RuleNotFoundException here, before any event or context is built.
        RuleRepository.ExecutableRule thisRule = RuleRepository.get(rule);
        RuleContextGenerator context = RuleContextGenerator.of(eventOverrides, api.get());
        thisRule.run(context.forRule(rule));
        // Runs after the rule has finished, so it sees every event the rule pushed onto the
        // generator.
        TestUtils.validateEventAgainstProduces(thisRule, context, rule);
        return context;
    }

    /**
     * A manual reset of persistent api mocks
     */
    public RuleExecutor resetApi() {
        this.api = new MockApiClient();
        return this;
    }

    /**
     * A manual override to replace the underlying mock api client.
     */
    public RuleExecutor replaceApi(MockApiClient api) {
        this.api = api;
        return this;
    }

    public RuleExecutor withLegacyClient(ReadOnlyFluentApiClient legacyClient) {
        api.withLegacyClient(legacyClient);
        return this;
    }

    public static RuleExecutor of(String ruleName, Map<String, Object> props) {
        return new RuleExecutor(RuleInstance.builder()
                .name(ruleName)
                .props(props)
                .build());
    }

    public static RuleExecutor of(Class<? extends Rule> ruleClass, Map<String, Object> props) {
        return new RuleExecutor(RuleInstance.builder()
                .name(ruleClass.getAnnotation(RuleInfo.class).name())
                .props(props)
                .build());
    }
}
