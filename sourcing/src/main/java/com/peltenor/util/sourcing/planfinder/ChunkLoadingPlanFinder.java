package com.peltenor.util.sourcing.planfinder;

import com.peltenor.util.sourcing.SourcingExecutionParameters;
import com.peltenor.util.sourcing.SourcingUtils;
import com.peltenor.util.sourcing.inventory.VirtualPositionCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Wraps a delegate and feeds it positions from the cursor chunk by chunk. It tries single-location
 * plans first and keeps the configured split for one last search over everything loaded.
 */
public class ChunkLoadingPlanFinder extends SourcingPlanFinder {

	protected VirtualPositionCursor positionCursor;

	public ChunkLoadingPlanFinder(SourcingPlanFinder delegate, VirtualPositionCursor positionCursor, SourcingExecutionParameters params) {
		super(Objects.requireNonNull(delegate), params);
		this.positionCursor = positionCursor;
	}

	public void setPositionCursor(VirtualPositionCursor positionCursor) {
		// the finder is reused with a new cursor, so the loaded positions are reset
		this.positionCursor = positionCursor;
		// Clearing all locations also clears the candidates on a leaf delegate, so the old
		// strategy's positions cannot leak into the new cursor.
		delegate.setAllLocationsAndPositions(null);
		delegate.setSearchCandidateLocationAndPositions(null);
	}

	@Override
	public SourcingUtils.SourcingPlan nextPlan() {

		// Empty plan when no cursor has been set; no audit is recorded.
		if (positionCursor == null) {
			return new SourcingUtils.SourcingPlan();
		}

		// first look in the current batch
		List<SourcingUtils.LocationAndPositions> searchCandidates = delegate.getSearchCandidateLocationAndPositions();
		if (searchCandidates != null && !searchCandidates.isEmpty()) {

			// update rated candidates
			delegate.setSearchCandidateLocationAndPositions(positionCursor.rate(searchCandidates));

			// faster current batch check but excluding multi-split because the load more check should include that
			delegate.setMaxSplit(0);
			SourcingUtils.SourcingPlan plan = delegate.nextPlan();
			if (plan.isFullySourced()) {
				recordRatedLocations();
				return plan;
			}
		}

		// load chunk by chunk
		for (List<SourcingUtils.LocationAndPositions> newPositions : positionCursor) {

			List<SourcingUtils.LocationAndPositions> existingAll = delegate.getAllLocationsAndPositions();
			// Copies are made, so earlier lists are never mutated. Both lists may be null right
			// after a cursor reset.
			List<SourcingUtils.LocationAndPositions> combinedAll = new ArrayList<>(existingAll != null ? existingAll : Collections.emptyList());
			combinedAll.addAll(newPositions);

			List<SourcingUtils.LocationAndPositions> prev = delegate.getSearchCandidateLocationAndPositions();
			List<SourcingUtils.LocationAndPositions> extendedCurrent = new ArrayList<>(prev != null ? prev : Collections.emptyList());
			extendedCurrent.addAll(newPositions);

			// All locations must be set before candidates: setting all also overwrites the
			// candidates on a leaf delegate.
			delegate.setAllLocationsAndPositions(positionCursor.rate(combinedAll));
			delegate.setSearchCandidateLocationAndPositions(positionCursor.rate(extendedCurrent));

			// faster current batch check but excluding multi-split because the load more check should include that
			delegate.setMaxSplit(0);
			SourcingUtils.SourcingPlan plan = delegate.nextPlan();
			if (plan.isFullySourced()) {
				recordRatedLocations();
				return plan;
			}
		}

		// otherwise attempt a full search (combining split)
		delegate.setMaxSplit(maxSplit);

		SourcingUtils.SourcingPlan plan = delegate.nextPlan();
		recordRatedLocations();
		return plan;
	}

	private void recordRatedLocations() {
		params.getAuditRecorder().recordRatedLocations(positionCursor.normalizeAuditCandidates());
	}

}
