package com.peltenor.util.test.executor;

import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.Query;
import com.peltenor.util.dynamic.graphql.DynamicEntityQuery;
import com.peltenor.util.test.TestUtils;
import com.fluentretail.api.v2.client.ReadOnlyFluentApiClient;
import com.fluentretail.rubix.event.Event;
import com.fluentretail.rubix.workflow.RuleInstance;
import com.fluentretail.rubix.workflow.Workflow;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs a workflow in memory: for each event, every rule of every matching ruleset runs against a
 * mock API client, repeating until the context has no next event.
 */
public class WorkflowExecutor {

  private final MockApiClient apiMock;
  private final ReadOnlyFluentApiClient api;
  private final Workflow workflow;
  /**
   * Keys are rule names in any of the forms mockRule accepts; apiMocks keys must equal the full
   * rule name.
   */
  private final Map<String, Consumer<RuleContextGenerator.RuleTestContext>> ruleMocks = new HashMap<>();
  private final Map<String, MockApiClient> apiMocks = new HashMap<>();

  public WorkflowExecutor(Workflow workflow) {
    this.apiMock = new MockApiClient();
    this.api = apiMock.get();
    this.workflow = workflow;
  }

  /**
   * Use `mockRule` to control the execution of a rule during testing. The rule name can be the
   * full path to the rule in the workflow file, e.g. "account_approval.AccountApproved.rule_name",
   * the last two path segments joined without a separator, or the last segment only.
   *
   * @param name The rule name matching the identifier specified in the workflow file
   * @param rule The function containing the logic for the current rule. This can either perform a
   *             mutation on the parameter containing the rule context, or throw an Exception for an
   *             error
   * @return The current WorkflowExecutor instance for chaining
   */
  public WorkflowExecutor mockRule(String name,
      Consumer<RuleContextGenerator.RuleTestContext> rule) {
    // A later call with the same name replaces this mock, including a no-op set by ignoreRules.
    ruleMocks.put(name, rule);
    return this;
  }

  public WorkflowExecutor withLegacyClient(String ruleName,
      com.fluentretail.api.client.ReadOnlyFluentApiClient legacyClient) {
    // With no per-rule mock this attaches to the shared default client, which every rule without
    // its own client uses.
    MockApiClient apiClient = getApiMock(ruleName);
    apiClient.withLegacyClient(legacyClient);
    return this;
  }

  public WorkflowExecutor ignoreRules(String... ruleNames) {
    for (String ruleName: ruleNames) {
      // Registers a no-op mock, so the rule runs but records nothing.
      ruleMocks.put(ruleName, (ctx) -> {});
    }
    return this;
  }

  private static final int NUMBER_OF_RULE_NAME_PATH = 3;

  private RuleRepository.ExecutableRule getRule(RuleInstance ruleInstance) {
    // The name is split on literal dots.
    String[] rulePaths = ruleInstance.getName().split("\\.");

    // Names with fewer than three segments are looked up only by their exact name.
    if (rulePaths.length < NUMBER_OF_RULE_NAME_PATH) {
      return ruleMocks.containsKey(ruleInstance.getName()) ?
          RuleRepository.MockExecutableRule.of(ruleMocks.get(ruleInstance.getName()))
          : RuleRepository.get(ruleInstance.getName());
    }

    // Keeps the last two segments, e.g. "account_approval.AccountApproved.rule_name" gives
    // ["AccountApproved", "rule_name"].
    rulePaths = new String[]{
        rulePaths[rulePaths.length - 2], rulePaths[rulePaths.length - 1]
    };
    //check if there is a mock matching the full rule name
    if (ruleMocks.containsKey(ruleInstance.getName())) {
      return RuleRepository.MockExecutableRule.of(ruleMocks.get(ruleInstance.getName()));
    }
    //otherwise, check if there is a mock keyed by the last two path segments joined together
    String ruleName = rulePaths[0] + rulePaths[1];
    if (ruleMocks.containsKey(ruleName)) {
      return RuleRepository.MockExecutableRule.of(ruleMocks.get(ruleName));
    } else {
      //lastly falls back on use rule name only
      ruleName = rulePaths[1];
      if (ruleMocks.containsKey(ruleName)) {
        return RuleRepository.MockExecutableRule.of(ruleMocks.get(ruleName));
      }
    }
    //or use rule directly
    return RuleRepository.get(ruleName);
  }

  public RuleContextGenerator execute() {
    // Starts from an empty event that eventWithDefaults fills in.
    return execute(Event.builder().build());
  }

  /**
   * Executes the current workflow starting from the event provided.
   *
   * @param eventOverrides An Event object. It is used as input for running the workflow and as
   *                       context for querying the API. Provide fields for the Event object either
   *                       as explicit parameters, or load in the values from a file. It is
   *                       possible to miss out and rely on default values for some or all of the
   *                       fields.
   * @return A RuleContextGenerator containing context data used during the workflow run, including
   * the actions generated by rules and an Event builder
   */
  public RuleContextGenerator execute(Event eventOverrides) {
    Event event = TestUtils.eventWithDefaults(eventOverrides);
    RuleContextGenerator context = RuleContextGenerator.of(event, api);
    // The first event always runs; nextEvent decides whether another pass follows.
    do {
      // Copied to a local so the lambda sees the event of this pass.
      Event thisEvent = context.getEvent();
      workflow.getRulesets().stream()
          .filter(rs -> rs.matches(thisEvent))
          .forEach(rs -> rs.getRules().forEach(rule -> {
            RuleRepository.ExecutableRule thisRule = getRule(rule);
            int firstEventIndex = context.getActionsOfType(TestActions.SendEventAction.class).size();

            // The API client is chosen by the exact full rule name, so short names given to the
            // mockNamedQuery methods never match a longer rule name.
            thisRule.run(context.mockApiClient(getApiMock(rule.getName())).forRule(rule));

            // Runs after every rule, including mocked and ignored ones, on the events it sent.
            TestUtils.validateEventAgainstProduces(thisRule, context, rule, firstEventIndex);
          }));
    } while (context.nextEvent());
    return context;
  }


  /**
   * Creates a new WorkflowExecutor
   *
   * @param workflow The workflow to run in this test case. Use `TestUtils.loadWorkflowFromFile`
   *                 to load the workflow from the folder where they are stored
   * @return A WorkflowExecutor that can be used to run the current workflow
   */
  public static WorkflowExecutor of(Workflow workflow) {
    return new WorkflowExecutor(workflow);
  }

  /**
   * Creates a new WorkflowExecutor
   *
   * @param workflowFile Path to the workflow file, relative to the current root directory
   * @return A WorkflowExecutor that can be used to run the current workflow
   */
  public static WorkflowExecutor of(String workflowFile) {
    return new WorkflowExecutor(TestUtils.loadWorkflowFromFile(workflowFile));
  }

  /**
   * Provide mock data for a specific rule that executes GraphQl queries. Mock data can be provided
   * using JSON files. These files must exactly match the structure of the data returned by
   * Fluent Commerce when running the query.
   *
   * @param ruleName The name of the rule whose API client receives the mock data
   * @param query    The query class to mock
   * @param data1    A path to a json file containing the mock data for the query's first page
   * @param dataN    Files containing mock data for the remaining pages
   * @param <D>      The type of the data to be returned
   * @param <T>      The type of this Operation
   * @param <V>      The type of the variables this operation receives
   * @param <Q>      The Query Type for this operation
   * @return A WorkflowExecutor reference for chaining
   */
  public <D extends Operation.Data, T, V extends Operation.Variables, Q extends Query<D, T, V>> WorkflowExecutor
  mockNamedQuery(String ruleName,
      Class<Q> query, String data1, String... dataN) {
    // Creates a rule's client on first use; further calls add queries to that same client rather
    // than replacing it.
    apiMocks.put(ruleName, apiMocks.getOrDefault(ruleName, new MockApiClient())
        .mockNamedQuery(query, data1, dataN));
    return this;
  }

  /**
   * Provide mock data for a specific rule that executes GraphQl queries. The data objects must
   * match the structure of the data returned by Fluent Commerce when running the query.
   *
   * @param ruleName The name of the rule whose API client receives the mock data
   * @param query    The query class to mock
   * @param data1    The first page of data to return
   * @param dataN    The remaining pages of data to return
   * @param <D>      The type of the data to be returned
   * @param <T>      The type of this Operation
   * @param <V>      The type of the variables this operation receives
   * @param <Q>      The Query Type for this operation
   * @return A WorkflowExecutor reference for chaining
   */
  public <D extends Operation.Data, T, V extends Operation.Variables, Q extends Query<D, T, V>> WorkflowExecutor
  mockNamedQuery(String ruleName,
      Class<Q> query, D data1, D... dataN) {
    apiMocks.put(ruleName, apiMocks.getOrDefault(ruleName, new MockApiClient())
        .mockNamedQuery(query, data1, dataN));
    return this;
  }

  /**
   * Provide mock data for a specific rule that executes DynamicEntityQuery. Mock data is provided
   * using a JSON file. This file must exactly match the structure of the data returned by
   * Fluent Commerce when running the query.
   *
   * <p>Replaces any mock client previously set for this rule.
   *
   * @param ruleName The name of the rule whose API client receives the mock data
   * @param data     A path to a json file containing the mock data for the query's first page
   * @return A WorkflowExecutor reference for chaining
   */
  public WorkflowExecutor mockDynamic(String ruleName, String data) {
    // Unlike mockNamedQuery, this always starts a fresh client and discards earlier mocks for the
    // rule.
    apiMocks.put(
        ruleName, new MockApiClient().mockNamedQuery(DynamicEntityQuery.class, data));
    return this;
  }

  public MockApiClient getApiMock() {
    return apiMock;
  }

  /**
   * Falls back to the shared default client when the rule has no client of its own.
   */
  private MockApiClient getApiMock(String ruleName) {
    return apiMocks.getOrDefault(ruleName, apiMock);
  }

}
