/*
 * Immutable set of inputs for one sourcing run, made with a Lombok builder. Callers can use
 * toBuilder to copy it and change single fields. The audit recorder getter never returns null.
 */
package com.peltenor.util.sourcing;

import com.peltenor.util.sourcing.context.SourcingContext;
import com.peltenor.util.sourcing.inventory.InventoryProcessor;
import com.peltenor.util.sourcing.model.audit.NoOpSourcingAuditRecorder;
import com.peltenor.util.sourcing.model.audit.SourcingAuditRecorder;
import com.peltenor.util.sourcing.profile.SourcingProfile;
import com.fluentretail.rubix.v2.context.Context;
import lombok.Builder;
import lombok.Value;

import java.util.Date;
import java.util.List;

@Value
@Builder(toBuilder = true)
public class SourcingExecutionParameters {

    Context context;
    SourcingContext sourcingContext;
    SourcingProfile profile;
    List<String> positionStatuses;
    SegmentFilter segmentFilter;
    InventoryProcessor inventoryProcessor;

    SourcingAuditRecorder auditRecorder;

    /**
     * Falls back to the shared no-op recorder when none was set, so callers can record audit
     * events without a null check.
     */
    public SourcingAuditRecorder getAuditRecorder() {
        return auditRecorder != null ? auditRecorder : NoOpSourcingAuditRecorder.INSTANCE;
    }

    @Value
    @Builder
    public static class SegmentFilter {

        Date availableOn;
        String segmentType;
        String segmentValue;
    }
}
