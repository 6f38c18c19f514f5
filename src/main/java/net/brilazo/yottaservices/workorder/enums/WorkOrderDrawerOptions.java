package net.brilazo.yottaservices.workorder.enums;

/**
 * Indexes equal ordinal() and the item positions in the work order drawer menu. Inserting an
 * entry anywhere but the end breaks that match.
 */
public enum WorkOrderDrawerOptions {
    ALL(0),
    DRAFTS(1),
    SUBMITTED(2),
    RETURNED(3),
    PENDING_APPROVAL(4),
    MYWORKORDERS(5),
    INPROGRESS(6),
    COMPLETED(7),
    PENDING_REVIEWALS(8),
    CLOSED(9);

    private final int mIndex;

    WorkOrderDrawerOptions(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
