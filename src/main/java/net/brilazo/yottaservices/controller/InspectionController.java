package net.brilazo.yottaservices.controller;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.db.DbController;
import net.brilazo.yottaservices.enums.InspectionState;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.InspectionModel;
import net.brilazo.yottaservices.utils.PrefManager;

/**
 * The stored inspections and inspection models. Inspections with a projectInspectionId belong to
 * a project inspection; the others stand alone.
 */
public class InspectionController extends DbController {
    private final Context mContext;

    public InspectionController(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Stores the models fetched for the service in use, marked 1 for project inspections and 0
     * otherwise, the same split the models request makes.
     */
    public void saveInspectionModels(List<InspectionModel> models) {
        int serviceType = PrefManager.getInt(mContext, "SERVICE_IN_USE", 0)
                == YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex() ? 1 : 0;
        for (InspectionModel model : models) {
            model.serviceType = serviceType;
        }
        dbService.save(models);
    }

    public List<InspectionModel> getModelsforInspections() {
        return getModels(0);
    }

    public List<InspectionModel> getModelsforProjectInspections() {
        return getModels(1);
    }

    private List<InspectionModel> getModels(int serviceType) {
        List<InspectionModel> models = new ArrayList<>();
        for (InspectionModel model : dbService.getResults(InspectionModel.class)) {
            if (model.serviceType == serviceType) {
                models.add(model);
            }
        }
        return models;
    }

    /**
     * Returns the stored model with this id, or null.
     */
    public InspectionModel getInspectionMode(String accountInspectionModelId) {
        return dbService.getResultById(InspectionModel.class, "accountInspectionModelId", accountInspectionModelId);
    }

    public void deleteAllModels() {
        dbService.delete(InspectionModel.class);
    }

    public void saveInspection(Inspection inspection) {
        dbService.save(inspection);
    }

    public void deleteInspection(Inspection inspection) {
        dbService.deleteObject(inspection);
    }

    public void deleteAllInspections() {
        dbService.delete(Inspection.class);
    }

    public List<Inspection> getAllInspections() {
        return dbService.getResults(Inspection.class);
    }

    /**
     * Returns the stored inspection with this server id. Ids of 0 or less belong to inspections
     * the server has not seen yet and match nothing.
     */
    public Inspection getInspection(int inspectionId) {
        if (inspectionId <= 0) {
            return null;
        }
        for (Inspection inspection : getAllInspections()) {
            if (inspection.inspectionId == inspectionId) {
                return inspection;
            }
        }
        return null;
    }

    /**
     * Stand-alone inspections (no projectInspectionId) with this flag.
     */
    public List<Inspection> getInspectionsForState(int flag) {
        List<Inspection> inspections = new ArrayList<>();
        for (Inspection inspection : getAllInspections()) {
            if (inspection.flag == flag && TextUtils.isEmpty(inspection.projectInspectionId)) {
                inspections.add(inspection);
            }
        }
        return inspections;
    }

    /**
     * Project inspections' inspections (projectInspectionId set) with this flag.
     */
    public List<Inspection> getInspectionsForProject(int flag) {
        List<Inspection> inspections = new ArrayList<>();
        for (Inspection inspection : getAllInspections()) {
            if (inspection.flag == flag && !TextUtils.isEmpty(inspection.projectInspectionId)) {
                inspections.add(inspection);
            }
        }
        return inspections;
    }

    /**
     * Drafts (flag 0) of the given project inspection, matched ignoring case. The list may be
     * added to.
     */
    public List<Inspection> getDraftsForProject(String projectInspectionId) {
        List<Inspection> drafts = new ArrayList<>();
        for (Inspection inspection : getAllInspections()) {
            if (inspection.projectInspectionId != null
                    && inspection.projectInspectionId.equalsIgnoreCase(projectInspectionId)
                    && inspection.flag == InspectionState.NEW.ordinal()) {
                drafts.add(inspection);
            }
        }
        return drafts;
    }
}
