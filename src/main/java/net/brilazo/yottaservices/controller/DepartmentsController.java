/*
 * Saves, reads and deletes WorkOrderDepartments through the inherited dbService, with no filtering
 * or ordering of its own.
 */
package net.brilazo.yottaservices.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaservices.db.DbController;
import net.brilazo.yottaservices.workorder.model.WorkOrderDepartments;

/**
 * The stored departments of the user.
 */
public class DepartmentsController extends DbController {
    public DepartmentsController(Context context) {
        super(context);
    }

    public void saveDepartments(List<WorkOrderDepartments> departments) {
        dbService.save(departments);
    }

    public List<WorkOrderDepartments> getAllDepartments() {
        // Returns dbService's result as is; DepartmentsListAdapter can take this list directly.
        return dbService.getResults(WorkOrderDepartments.class);
    }

    public void deleteAllDepartments() {
        dbService.delete(WorkOrderDepartments.class);
    }
}
