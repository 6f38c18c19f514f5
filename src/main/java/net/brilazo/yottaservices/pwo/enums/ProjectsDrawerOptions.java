/*
 * Pairs each projects drawer option with an index and a string resource for its title.
 */
package net.brilazo.yottaservices.pwo.enums;

import net.brilazo.yottaservices.R;

public enum ProjectsDrawerOptions {
    /**
     * Indices run from 0 to 11 in declaration order, so getIndex equals ordinal() for every
     * constant; inserting a constant mid-list without renumbering would break that match.
     */
    PWO(0, R.string.projects),
    ALL(1, R.string.all_workorders),
    DRAFTS(2, R.string.draft_workorders),
    SUBMITTED(3, R.string.submitted_workorders),
    RETURNED(4, R.string.returned_workorders),
    PENDING_APPROVAL(5, R.string.pending_workorders),
    MYWORKORDERS(6, R.string.my_tasks),
    INPROGRESS(7, R.string.inprogress_workorders),
    REJECTED(8, R.string.rejected_workorders),
    COMPLETED(9, R.string.completed_workorders),
    PENDING_REVIEWALS(10, R.string.reviewal_workorders),
    CLOSED(11, R.string.closed);

    private final int mIndex;
    private final int mStringId;

    ProjectsDrawerOptions(int index, int stringId) {
        mIndex = index;
        mStringId = stringId;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getStringId() {
        return mStringId;
    }
}
