package net.brilazo.yottaservices.enums;

/**
 * The ordinals follow Inspection.flag: 0 local draft, 1 open, 2 pending, 3 rejected,
 * 4 approved, 5 in progress. Keep the order, since IN_PROGRESS.ordinal() is compared with flag.
 */
public enum InspectionState {
    NEW,
    OPEN,
    PENDING,
    REJECTED,
    APPROVED,
    IN_PROGRESS
}
