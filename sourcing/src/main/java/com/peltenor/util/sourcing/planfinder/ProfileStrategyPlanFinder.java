/*
 * Runs profile strategies through a shared ChunkLoadingPlanFinder. Preparing a strategy rates and
 * sorts the network's locations by that strategy's criteria. It then builds a fresh
 * VirtualPositionCursor over them, using the unfulfilled items' location limit, and installs that
 * cursor together with the strategy's maxSplit. search just asks the chunk loader for its next
 * plan. Because the chunk loader is also the delegate, the inherited location lists are read from
 * and written to it. The default isDone keeps moving to later strategies until a plan is fully
 * sourced.
 */
package com.peltenor.util.sourcing.planfinder;

import com.peltenor.util.sourcing.LocationUtils;
import com.peltenor.util.sourcing.SourcingExecutionParameters;
import com.peltenor.util.sourcing.SourcingUtils;
import com.peltenor.util.sourcing.context.SourcingContext;
import com.peltenor.util.sourcing.context.model.Location;
import com.peltenor.util.sourcing.criterion.SourcingCriteriaUtils;
import com.peltenor.util.sourcing.inventory.VirtualPositionCursor;
import com.peltenor.util.sourcing.profile.SourcingProfile;
import com.peltenor.util.sourcing.profile.SourcingStrategy;
import com.fluentretail.rubix.v2.context.Context;

import java.util.List;
import java.util.Objects;

/**
 * A MultiStrategyPlanFinder implementation for non partial plan evaluation as defined
 * by a sourcing profile.
 */
public final class ProfileStrategyPlanFinder extends MultiStrategyPlanFinder {
	/**
	 * Kept apart from the inherited params, though the constructor receives the same object for
	 * both.
	 */
	private final SourcingExecutionParameters sourcingExecutionParameters;
	private final ChunkLoadingPlanFinder chunkLoadingPlanFinder;

	/**
	 * Create a ProfileStrategyPlanFinder with the list of strategies to evaluate
	 */
	public ProfileStrategyPlanFinder(SourcingExecutionParameters sourcingExecutionParameters,
	                                 ChunkLoadingPlanFinder chunkLoadingPlanFinder,
	                                 List<SourcingStrategy> strategies) {
		super(chunkLoadingPlanFinder, sourcingExecutionParameters, strategies);
		this.sourcingExecutionParameters = sourcingExecutionParameters;
		this.chunkLoadingPlanFinder = chunkLoadingPlanFinder;
	}

	@Override
	protected SourcingUtils.SourcingPlan search() {
		return chunkLoadingPlanFinder.nextPlan();
	}


	@Override
	protected void prepareCurrentStrategy() {
		if (!hasCurrentStrategy()) {
			return;
		}

		Context context = Objects.requireNonNull(sourcingExecutionParameters.getContext(), "context");
		SourcingContext sourcingContext = Objects.requireNonNull(sourcingExecutionParameters.getSourcingContext(), "sourcingContext");
		SourcingProfile profile = Objects.requireNonNull(sourcingExecutionParameters.getProfile(), "profile");
		SourcingStrategy strategy = strategies.get(strategyIndex);

		String networkRef = SourcingUtils.getNetworkRef(profile, strategy);
		SourcingCriteriaUtils.CriteriaArray criteria = SourcingCriteriaUtils.getCriteria(strategy);

		List<Location> allLocations = LocationUtils.getLocationsInNetwork(context, networkRef);
		allLocations = SourcingUtils.rateAndSortLocations(sourcingContext, criteria, allLocations);

		String virtualCatalogueRef = SourcingUtils.getVirtualCatalogueRef(profile, strategy);
		maxSplit = SourcingUtils.getMaxSplit(profile, strategy);

		// new cursor for every strategy, so that it's reset
		chunkLoadingPlanFinder.setPositionCursor(new VirtualPositionCursor(
				sourcingExecutionParameters, virtualCatalogueRef, allLocations, criteria,
				SourcingUtils.getLocationLimit(sourcingContext.getUnfulfilledItems())
		));
		// setPositionCursor also clears the chunk loader's loaded and candidate lists, so no
		// positions from the previous strategy remain. maxSplit is pushed down because the chunk
		// loader uses its own field for its final split-combining search.
		chunkLoadingPlanFinder.setMaxSplit(maxSplit);
	}
}
