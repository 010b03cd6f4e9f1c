/*
 * Runs an ordered list of sourcing strategies one at a time until a plan is judged done or the
 * last strategy has been tried. nextPlan starts at index 0, records the unfulfilled items and
 * calls executeCurrentStrategy. That call evaluates the strategy's conditions once and caches the
 * results. Only when every condition passes does it call the subclass hook prepareCurrentStrategy,
 * and then search; otherwise it yields an empty plan and the loop moves on. Whatever plan comes
 * last is recorded and gets the built audit attached.
 */
package com.peltenor.util.sourcing.planfinder;

import com.peltenor.util.sourcing.SourcingExecutionParameters;
import com.peltenor.util.sourcing.SourcingUtils;
import com.peltenor.util.sourcing.condition.ConditionEvaluationResult;
import com.peltenor.util.sourcing.condition.SourcingConditionUtils;
import com.peltenor.util.sourcing.context.model.OrderItem;
import com.peltenor.util.sourcing.model.audit.SourcingPlanAudit;
import com.peltenor.util.sourcing.profile.SourcingStrategy;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

/**
 * SourcingPlanFinder implementation that searches multiple strategies.
 */
public abstract class MultiStrategyPlanFinder extends SourcingPlanFinder {
	protected final List<SourcingStrategy> strategies;
	/**
	 * -1 means not started, and nextPlan moves it to 0. Only nextStrategy advances it, so a later
	 * nextPlan call resumes at the last strategy tried.
	 */
	protected int strategyIndex = -1;
	/**
	 * Null until the current strategy is evaluated; nextStrategy clears it so each strategy is
	 * evaluated and audited once.
	 */
	private List<ConditionEvaluationResult> currentConditionResults;

	protected MultiStrategyPlanFinder(SourcingExecutionParameters parameters, List<SourcingStrategy> strategies) {
		super(parameters);
		this.strategies = Objects.requireNonNull(strategies);
	}

	protected MultiStrategyPlanFinder(SourcingPlanFinder delegate, SourcingExecutionParameters parameters, List<SourcingStrategy> strategies) {
		super(delegate, parameters);
		this.strategies = Objects.requireNonNull(strategies);
	}

	protected boolean hasCurrentStrategy() {
		return strategyIndex >= 0 && strategyIndex < strategies.size();
	}

	protected abstract void prepareCurrentStrategy();

	protected abstract SourcingUtils.SourcingPlan search();

	/**
	 * Default implementation just checks if the plan is fully sourced.
	 * @param plan the plan to evaluate
	 * @return true if the search is done, false otherwise
	 */
	protected boolean isDone(SourcingUtils.SourcingPlan plan) {
		return plan.isFullySourced();
	}

	protected boolean evaluateConditions() {
		if (!hasCurrentStrategy()) {
			return false;
		}

		// Cached results mean the strategy was already evaluated and, if it passed, prepared, so
		// neither the audit record nor the preparation is repeated.
		if (currentConditionResults != null) {
			return currentStrategyPassedConditions();
		}

		SourcingStrategy strategy = strategies.get(strategyIndex);
		currentConditionResults = SourcingConditionUtils.evaluateSourcingConditionsWithResults(params.getSourcingContext(), strategy.getSourcingConditions());
		boolean passed = currentConditionResults.stream().allMatch(ConditionEvaluationResult::isPassed);

		params.getAuditRecorder().recordStrategyExecution(strategy, currentConditionResults);
		if (passed) {
			prepareCurrentStrategy();
		}

		return passed;
	}

	protected boolean currentStrategyPassedConditions() {
		return currentConditionResults != null && currentConditionResults.stream().allMatch(ConditionEvaluationResult::isPassed);
	}

	protected void nextStrategy() {
		strategyIndex++;
		currentConditionResults = null;
	}

	protected SourcingUtils.SourcingPlan executeCurrentStrategy() {
		if (evaluateConditions()) {
			return search();
		}
		return new SourcingUtils.SourcingPlan();
	}

	@Override
	public SourcingUtils.SourcingPlan nextPlan() {
		if (strategyIndex == -1) {
			strategyIndex = 0;
		}
		List<OrderItem> unfulfilledItems = params.getSourcingContext().getUnfulfilledItems();
		// With nothing left to source, returns an empty plan with no audit recorded or attached.
		if (CollectionUtils.isEmpty(unfulfilledItems)) {
			return new SourcingUtils.SourcingPlan();
		}

		if (!hasCurrentStrategy()) {
			return new SourcingUtils.SourcingPlan();
		}

		params.getAuditRecorder().recordSourcingItems(unfulfilledItems);
		SourcingUtils.SourcingPlan plan = executeCurrentStrategy();
		// Stops at the last index, so with three strategies indexes 0, 1 and 2 run at most; the
		// last plan is returned even if not done.
		while (!isDone(plan) && strategyIndex < strategies.size() - 1) {
			nextStrategy();
			plan = executeCurrentStrategy();
		}
		params.getAuditRecorder().recordSourcingPlan(plan);

		SourcingPlanAudit audit = params.getAuditRecorder().build();
		plan.setSourcingPlanAudit(audit);

		return plan;
	}
}
