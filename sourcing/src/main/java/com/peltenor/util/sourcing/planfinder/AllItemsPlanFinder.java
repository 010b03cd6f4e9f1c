/*
 * Finds a plan covering all items by handing the sourcing context, the inherited maxSplit and a
 * reference to its own candidate getter to SourcingUtils.findPlanForAllItems.
 */
package com.peltenor.util.sourcing.planfinder;

import com.peltenor.util.sourcing.SourcingUtils;
import com.peltenor.util.sourcing.context.SourcingContext;

import java.util.Objects;

public final class AllItemsPlanFinder extends SourcingPlanFinder {

	private final SourcingContext sourcingContext;

	/**
	 * The implicit no-argument super constructor leaves delegate and params null, so candidate
	 * lists are held on this object itself.
	 */
	public AllItemsPlanFinder(SourcingContext sourcingContext) {
		this.sourcingContext = Objects.requireNonNull(sourcingContext);
	}

	@Override
	public SourcingUtils.SourcingPlan nextPlan() {
		return SourcingUtils.findPlanForAllItems(sourcingContext, maxSplit, this::getSearchCandidateLocationAndPositions);
	}
}
