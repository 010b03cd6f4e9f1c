package com.peltenor.util.sourcing.planfinder;

import com.peltenor.util.sourcing.SourcingExecutionParameters;
import com.peltenor.util.sourcing.SourcingUtils;

import java.util.List;
import java.util.Objects;

/**
 * Class responsible for finding the best sourcing plan and
 * updating the internal state to try other locations.
 */
public class SourcingPlanFinder {

	/**
	 * When set, the location lists live in the innermost finder without a delegate, and every
	 * wrapper reads and writes through it. maxSplit and params are per instance and never
	 * forwarded.
	 */
	protected final SourcingPlanFinder delegate;
	private List<SourcingUtils.LocationAndPositions> allLocationsAndPositions;
	private List<SourcingUtils.LocationAndPositions> searchCandidateLocationAndPositions;
	protected SourcingExecutionParameters params;

	private SourcingPlanFinder fullFinder;
	private SourcingPlanFinder fallbackFinder;

	/**
	 * Defaults to 0 until setMaxSplit is called.
	 */
	protected int maxSplit;

	/**
	 * params stays null here; nextFullPlan and nextFallbackPlan need it.
	 */
	public SourcingPlanFinder() {
		this.delegate = null;
	}

	public SourcingPlanFinder(SourcingPlanFinder delegate) {
		this.delegate = Objects.requireNonNull(delegate);
	}

	public SourcingPlanFinder(SourcingExecutionParameters params) {
		this();
		this.params = Objects.requireNonNull(params);
	}

	public SourcingPlanFinder(SourcingPlanFinder delegate, SourcingExecutionParameters params) {
		this.delegate = Objects.requireNonNull(delegate);
		this.params = Objects.requireNonNull(params);
	}

	public List<SourcingUtils.LocationAndPositions> getAllLocationsAndPositions() {
		if (delegate != null) {
			return delegate.getAllLocationsAndPositions();
		}
		return allLocationsAndPositions;
	}

	public List<SourcingUtils.LocationAndPositions> getSearchCandidateLocationAndPositions() {
		if (delegate != null) {
			return delegate.getSearchCandidateLocationAndPositions();
		}

		return searchCandidateLocationAndPositions;
	}

	/**
	 * Sets the list of loaded locations, which also become the search candidates.
	 *
	 * @param locationAndPositions updated list of locations
	 */
	public void setAllLocationsAndPositions(List<SourcingUtils.LocationAndPositions> locationAndPositions) {
		if (delegate != null) {
			delegate.setAllLocationsAndPositions(locationAndPositions);
		} else {
			this.allLocationsAndPositions = locationAndPositions;
			// The same list reference becomes the candidates. To narrow the candidates, set them
			// after this call.
			this.searchCandidateLocationAndPositions = locationAndPositions;
		}
	}

	/**
	 * Allows overriding the current location positions
	 * @param locationAndPositions updated list of locations
	 */
	public void setSearchCandidateLocationAndPositions(List<SourcingUtils.LocationAndPositions> locationAndPositions) {
		if (delegate != null) {
			delegate.setSearchCandidateLocationAndPositions(locationAndPositions);
		} else {
			this.searchCandidateLocationAndPositions = locationAndPositions;
		}
	}

	/**
	 * @return best possible plan with current location/positions
	 */
	public SourcingUtils.SourcingPlan nextPlan() {
		// The base finder has no search of its own and returns an empty plan.
		return new SourcingUtils.SourcingPlan();
	}

	/**
	 * @return the best sourcing plan following the strategies.
	 */
	public SourcingUtils.SourcingPlan nextFullPlan() {
		// The audit type is recorded on every call. The finder is created once and reused, so
		// repeated calls continue from its strategy state.
		params.getAuditRecorder().recordAuditType("PRIMARY");
		if (fullFinder == null) {
			fullFinder = SourcingUtils.getBasedOnStrategiesPlanFinder(params);
		}
		return fullFinder.nextPlan();
	}

	/**
	 * @return the best sourcing plan following the fallback strategies.
	 */
	public SourcingUtils.SourcingPlan nextFallbackPlan() {
		params.getAuditRecorder().recordAuditType("FALLBACK");
		if (fallbackFinder == null) {
			fallbackFinder = SourcingUtils.getBasedOnFallbackStrategiesPlanFinder(params);
		}
		return fallbackFinder.nextPlan();
	}

	/**
	 * Setter for the maximum split.
	 *
	 * @param maxSplit max split
	 */
	public void setMaxSplit(int maxSplit) {
		this.maxSplit = maxSplit;
	}

}
