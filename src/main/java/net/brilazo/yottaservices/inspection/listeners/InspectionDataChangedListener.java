package net.brilazo.yottaservices.inspection.listeners;

import net.brilazo.yottaservices.inspection.model.Inspection;

/**
 * Implemented by the hosts of InspectionMetaDataFragment; called once the metadata form is accepted.
 */
public interface InspectionDataChangedListener {

    void onMetaDataEdited(Inspection inspection);
}
