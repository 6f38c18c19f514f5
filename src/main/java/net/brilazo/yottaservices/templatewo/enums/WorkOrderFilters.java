/*
 * Enumerates the work-order list filters, each pairing a numeric index with a string resource for
 * its label. The index is set explicitly and does not follow declaration order: RETURNED carries
 * 11 although it is declared between OPEN (1) and PENDING (2).
 */
package net.brilazo.yottaservices.templatewo.enums;

import net.brilazo.yottaservices.R;

/**
 * list of templateworkorder filter
 */

public enum WorkOrderFilters {

    ALL(0, R.string.all_workorders), OPEN(1, R.string.submitted_workorders),
    RETURNED(11, R.string.returned_workorders), PENDING(2, R.string.pending_workorders),
    APPROVED(3, R.string.approved_workorders), INPROGRESS(4, R.string.inprogress_workorders),
    COMPLETED(5, R.string.completed_workorders), REVIEWAL(6, R.string.reviewals);

    WorkOrderFilters(int index, int stringId){
        mIndex = index;
        mStringId = stringId;
    }

    private final int mIndex;

    private final int mStringId;

    public int getIndex(){
        return mIndex;
    }

    public int getStringId() {
        return mStringId;
    }
}
