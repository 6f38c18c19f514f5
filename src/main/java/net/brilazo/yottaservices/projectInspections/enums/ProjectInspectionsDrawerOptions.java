package net.brilazo.yottaservices.projectInspections.enums;

/**
 * Indexes equal ordinal() and the item positions in the project-inspection drawer menu. They
 * match InspectionDrawerOptions one for one, since the project-inspection list mixes both enums.
 */
public enum ProjectInspectionsDrawerOptions {
    ALL(0),
    DRAFTS(1),
    SUBMITTED(2),
    PENDING_APPROVAL(3),
    APPROVED(4),
    RE_INSPECTIONS(5),
    IN_PROGRESS(6),
    PROJECTS(7);

    private final int mIndex;

    ProjectInspectionsDrawerOptions(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }
}
