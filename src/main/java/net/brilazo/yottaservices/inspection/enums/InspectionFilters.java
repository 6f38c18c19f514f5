package net.brilazo.yottaservices.inspection.enums;

import net.brilazo.yottaservices.R;

/**
 * Filters offered on the list of all inspections. The index of every filter but ALL is the
 * inspection flag it keeps.
 */
public enum InspectionFilters {

    ALL(100, R.string.all_inspections), SUBMITTED(1, R.string.submitted_inspections),
    PENDING(2, R.string.pending_inspections), RETURNED(3, R.string.returned_inspections),
    APPROVED(4, R.string.approved_inspections), IN_PROGRESS(5, R.string.inprogress_inspections);

    InspectionFilters(int index, int stringId) {
        mIndex = index;
        mStringId = stringId;
    }

    private final int mIndex;

    private final int mStringId;

    public int getIndex() {
        return mIndex;
    }

    public int getStringId() {
        return mStringId;
    }
}
