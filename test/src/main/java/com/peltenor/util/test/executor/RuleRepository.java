/*
 * Finds the test rules once, keeps one instance of each under its RuleInfo name, and serves them
 * wrapped as ExecutableRule. The static initializer gathers rule classes through TestUtils,
 * creates each with its no-arg constructor, and fails class loading if two share a name. get turns
 * a name into a wrapper whose run hands the rule a fresh RuleContext, and whose params and
 * attributes rebuild maps of the rule's declared annotations on each call; RuleContext uses params
 * to reject undeclared props. MockExecutableRule stands in with a consumer and empty metadata.
 */
package com.peltenor.util.test.executor;

import com.peltenor.util.test.TestUtils;
import com.fluentretail.rubix.exceptions.RuleNotFoundException;
import com.fluentretail.rubix.rule.BaseRule;
import com.fluentretail.rubix.rule.meta.EventAttribute;
import com.fluentretail.rubix.rule.meta.ParamAttributeType;
import com.fluentretail.rubix.rule.meta.ParamEnum;
import com.fluentretail.rubix.rule.meta.ParamInteger;
import com.fluentretail.rubix.rule.meta.ParamString;
import com.fluentretail.rubix.rule.meta.ParamTimePeriod;
import com.fluentretail.rubix.rule.meta.RuleInfo;
import com.fluentretail.rubix.v2.rule.Rule;
import com.fluentretail.rubix.workflow.RuleInstance;
import com.google.common.collect.ImmutableMap;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Value;

public class RuleRepository {

    /**
     * Immutable once the static block ends, so every lookup shares the same rule instances.
     */
    static final Map<String, Rule> rules;

    static {
        // populate the rules on class initialization so we only instantiate them once
        try {
            ImmutableMap.Builder<String, Rule> builder = ImmutableMap.builder();
            // This will throw IllegalArgument on duplicated keys
            TestUtils.gatherRules().forEach(c -> builder.put(c.getAnnotation(RuleInfo.class).name(), instantiateRule(c)));
            rules = builder.build();
        } catch (IllegalArgumentException e) {
            // Thrown from a static initializer, so the first use of the class fails with an
            // ExceptionInInitializerError wrapping this exception.
            throw new RuntimeException("Multiple rules have the same name! Check your @RuleInfo details.", e);
        }

        System.out.println("TestExecutor gathered rules: " + rules);
    }

    private static <T extends BaseRule> T instantiateRule(Class<T> clazz) {
        try {
            // newInstance needs an accessible no-arg constructor; a rule class without one fails
            // here and aborts the whole static block.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Failed to instantiate Rule class "+clazz, e);
        }
    }

    /**
     * Find the Rule associated to the name specified
     * in the passed RuleInstance
     * 
     * @param inst details of the Rule required
     * @return the ExecutableRule for that RuleInstance
     */
    public static ExecutableRule get(RuleInstance inst) {
        return get(inst.getName());
    }

    /**
     * Finds the Rule associated to the rule name specified
     * 
     * @param name name of the rule to find
     */
    public static ExecutableRule get(String name) {
        // The name passes through TestUtils.getRuleName first, so the lookup key can differ from
        // the name the caller gave.
        String ruleName = TestUtils.getRuleName(name);

        Rule rule = rules.get(ruleName);

        if (rule != null) {
            // Each call wraps the shared rule instance in a new ExecutableRuleImpl.
            return ExecutableRuleImpl.of(rule);
        }

        // On a miss the error lists the simple class names of all registered rules, not their
        // RuleInfo names.
        List<String> v2rules = rules.values().stream()
                .map(r -> r.getClass().getSimpleName())
                .collect(Collectors.toList());

        throw new RuleNotFoundException(name, v2rules);
    }

    public static interface ExecutableRule {
        public abstract void run(RuleContextGenerator.RuleTestContext context);
        public RuleInfo info();
        public ImmutableMap<String, Annotation> params();
        public ImmutableMap<String, EventAttribute> attributes();
    }

    @Value(staticConstructor = "of")
    public static class ExecutableRuleImpl implements ExecutableRule {

        Rule rule;

        @Override
        public void run(RuleContextGenerator.RuleTestContext context) {
            rule.run(context.context());
        }

        @Override
        public RuleInfo info() {
            return rule.getClass().getAnnotation(RuleInfo.class);
        }

        @Override
        public ImmutableMap<String, Annotation> params() {
            // The builder rejects duplicate keys when build runs, so one name declared by two
            // Param annotations, say a ParamString and a ParamInteger both named "status", makes
            // build throw IllegalArgumentException; getAnnotationsByType also picks up repeated
            // annotations of one type.
            ImmutableMap.Builder<String, Annotation> builder = ImmutableMap.builder();
            for (ParamString anno : rule.getClass().getAnnotationsByType(ParamString.class)) {
                builder.put(anno.name(), anno);
            }
            for (ParamInteger anno : rule.getClass().getAnnotationsByType(ParamInteger.class)) {
                builder.put(anno.name(), anno);
            }
            for (ParamEnum anno : rule.getClass().getAnnotationsByType(ParamEnum.class)) {
                builder.put(anno.name(), anno);
            }
            for (ParamTimePeriod anno : rule.getClass().getAnnotationsByType(ParamTimePeriod.class)) {
                builder.put(anno.name(), anno);
            }
            for (ParamAttributeType anno : rule.getClass().getAnnotationsByType(ParamAttributeType.class)) {
                builder.put(anno.name(), anno);
            }
            return builder.build();
        }

        @Override
        public ImmutableMap<String, EventAttribute> attributes() {
            ImmutableMap.Builder<String, EventAttribute> builder = ImmutableMap.builder();
            // The same duplicate-key rule applies, so two EventAttribute annotations with one name
            // make build throw.
            for (EventAttribute anno : rule.getClass().getAnnotationsByType(EventAttribute.class)) {
                builder.put(anno.name(), anno);
            }
            return builder.build();
        }
    }

    @Value(staticConstructor = "of")
    static public class MockExecutableRule implements ExecutableRule {

        Consumer<RuleContextGenerator.RuleTestContext> mock;

        @Override
        public void run(RuleContextGenerator.RuleTestContext context) {
            // The consumer gets the whole RuleTestContext and can call context() itself to push
            // actions or events into the shared generator.
            mock.accept(context);
        }

        @Override
        public RuleInfo info() {
            // The metadata comes from EmptyMockRule, so every mock reports the name "MockRule".
            return EmptyMockRule.class.getAnnotation(RuleInfo.class);
        }

        @Override
        public ImmutableMap<String, Annotation> params() {
            return ImmutableMap.of();
        }

        @Override
        public ImmutableMap<String, EventAttribute> attributes() {
            return ImmutableMap.of();
        }
    }

    /**
     * Carries only the RuleInfo that MockExecutableRule.info returns.
     */
    @RuleInfo(
            name = "MockRule",
            description = "A mock rule"
    )
    static public class EmptyMockRule {
    }
}
