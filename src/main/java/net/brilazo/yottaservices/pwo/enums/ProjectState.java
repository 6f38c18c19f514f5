/*
 * Lists the project statuses, pairing each with the numeric id that PwoListAdapter compares
 * against Project.statusId (1 to 5 in declaration order) and with a string resource for its name.
 */
package net.brilazo.yottaservices.pwo.enums;

import net.brilazo.yottaservices.R;

public enum ProjectState {
    OPEN(1, R.string.projects_open),
    STARTED(2, R.string.projects_started),
    IN_PROGRESS(3, R.string.projects_in_progress),
    COMPLETED(4, R.string.projects_completed),
    CANCELLED(5, R.string.projects_cancelled);

    private final int mIndex;
    private final int mStringId;

    ProjectState(int index, int stringId) {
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
