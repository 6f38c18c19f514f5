package net.brilazo.yottaservices.enums;

/**
 * Indexes equal ordinal() and the item positions in the inspection drawer menu. They also equal
 * ProjectInspectionsDrawerOptions, since the project-inspection list mixes both enums.
 */
public enum InspectionDrawerOptions {
    ALL(0),
    DRAFTS(1),
    SUBMITTED(2),
    PENDING_APPROVAL(3),
    APPROVED(4),
    RE_INSPECTIONS(5),
    IN_PROGRESS(6),
    PROJECTS(7);

    private final int mIndex;

    InspectionDrawerOptions(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
