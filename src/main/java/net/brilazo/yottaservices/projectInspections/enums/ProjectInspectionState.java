package net.brilazo.yottaservices.projectInspections.enums;

/**
 * Each index is the status id compared with ProjectInspection.statusId. Indexes start at 1.
 */
public enum ProjectInspectionState {
    OPEN(1),
    IN_PROGRESS(2),
    COMPLETED(3),
    CLOSED(4),
    DELETED(5);

    private final int mIndex;

    ProjectInspectionState(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
