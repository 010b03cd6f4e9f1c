/*
 * Looks for partial fulfilment plans strategy by strategy. When a strategy's conditions pass,
 * prepareCurrentStrategy loads every considered location and position in that strategy's network.
 * It stores the criteria, maxSplit and location limit, records the rated candidates in the audit,
 * and makes the loaded list the search candidates. search then passes all of these to
 * SourcingUtils.findPartialFulfilmentPlan.
 */
package com.peltenor.util.sourcing.planfinder;

import com.peltenor.util.sourcing.LocationUtils;
import com.peltenor.util.sourcing.SourcingExecutionParameters;
import com.peltenor.util.sourcing.SourcingUtils;
import com.peltenor.util.sourcing.context.SourcingContext;
import com.peltenor.util.sourcing.context.model.Location;
import com.peltenor.util.sourcing.criterion.SourcingCriteriaUtils;
import com.peltenor.util.sourcing.profile.SourcingProfile;
import com.peltenor.util.sourcing.profile.SourcingStrategy;
import com.fluentretail.rubix.v2.context.Context;

import java.util.List;
import java.util.Objects;

/**
 * A MultiStrategyPlanFinder implementation that evaluates partial fulfilment plans.
 */
public final class PartialFulfilmentPlanFinder extends MultiStrategyPlanFinder {
	/**
	 * Set per strategy in prepareCurrentStrategy and read by search; null until a strategy passes
	 * its conditions.
	 */
	private SourcingCriteriaUtils.CriteriaArray criteria;
	private int locationLimit;

	/**
	 * Create a PartialFulfilmentPlanFinder with the given strategies
	 * @param params the sourcing execution parameters
	 * @param strategies list of strategies to evaluate
	 */
	public PartialFulfilmentPlanFinder(SourcingExecutionParameters params, List<SourcingStrategy> strategies) {
		super(params, strategies);
	}

	@Override
	protected void prepareCurrentStrategy() {
		if (!hasCurrentStrategy()) {
			return;
		}

		// Fails fast with a named NullPointerException if the parameters lack a context, sourcing
		// context or profile.
		Context context = Objects.requireNonNull(params.getContext(), "context");
		SourcingContext sourcingContext = Objects.requireNonNull(params.getSourcingContext(), "sourcingContext");
		SourcingProfile profile = Objects.requireNonNull(params.getProfile(), "profile");
		SourcingStrategy strategy = strategies.get(strategyIndex);

		String networkRef = SourcingUtils.getNetworkRef(profile, strategy);
		List<Location> allLocations = LocationUtils.getLocationsInNetwork(context, networkRef);
		criteria = SourcingCriteriaUtils.getCriteria(strategy);
		String virtualCatalogueRef = SourcingUtils.getVirtualCatalogueRef(profile, strategy);
		maxSplit = SourcingUtils.getMaxSplit(profile, strategy);
		locationLimit = SourcingUtils.getLocationLimit(sourcingContext.getUnfulfilledItems());

		SourcingUtils.AllConsideredLocations allConsideredLocations =
				SourcingUtils.loadAllConsideredLocationAndPositions(params, criteria, virtualCatalogueRef, allLocations);
		List<SourcingUtils.LocationAndPositions> allLocationAndPositions = allConsideredLocations.getSourced();
		params.getAuditRecorder().recordRatedLocations(SourcingUtils.normalizeForAudit(criteria, allConsideredLocations.getAuditCandidates()));

		// With no delegate, setting the full list also makes it the search candidates, which
		// search reads.
		setAllLocationsAndPositions(allLocationAndPositions);
	}

	@Override
	protected SourcingUtils.SourcingPlan search() {
		return SourcingUtils.findPartialFulfilmentPlan(params.getSourcingContext(), strategies.get(strategyIndex),
				params.getSourcingContext().getUnfulfilledItems(), getSearchCandidateLocationAndPositions(),
				criteria, locationLimit, maxSplit);
	}

	@Override
	protected boolean isDone(SourcingUtils.SourcingPlan plan) {
		// Done as soon as the current strategy's conditions pass, whatever the plan holds, so
		// later strategies run only after one fails its conditions.
		return currentStrategyPassedConditions();
	}
}
