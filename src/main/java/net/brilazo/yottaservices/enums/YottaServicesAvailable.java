package net.brilazo.yottaservices.enums;

import net.brilazo.yottaservices.R;

/**
 * The services a user can work in. The index is what SERVICE_IN_USE stores; no service has 0,
 * which the readers take as "nothing chosen yet".
 */
public enum YottaServicesAvailable {
    YOTTA_INSPECTION(1, R.string.service_yotta_inspection),
    YOTTA_TEMPLATEWORKORDER(2, R.string.service_yotta_templatewo),
    YOTTA_PROJECTS(3, R.string.service_yotta_projects),
    YOTTA_PROJECTINSPECTIONS(4, R.string.service_yotta_project_inspections);

    private final int mIndex;
    private final int mStringId;

    YottaServicesAvailable(int index, int stringId) {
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
