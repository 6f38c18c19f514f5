package net.brilazo.yottaservices.workorder.enums;

/**
 * Indexes 1 to 11 are the server's work order status ids (compared with WorkOrder.statusId).
 * CREATED, NEW, DRAFTS and VIEW are local states; DRAFTS and VIEW are also written into statusId,
 * so their indexes stay clear of the server's.
 */
public enum WorkOrderState {
    CREATED(0),
    OPEN(1),
    PENDING(2),
    APPROVED(3),
    INPROGRESS(4),
    COMPLETED(5),
    REVIEWAL(6),
    REJECTED(7),
    CANCELLED(8),
    CLOSED(9),
    DELETED(10),
    RETURNED(11),
    NEW(12),
    DRAFTS(13),
    VIEW(14);

    private final int mIndex;

    WorkOrderState(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
