/*
 * Saves, reads and deletes WorkOrderCategories through the inherited dbService; selecting by
 * department is done in memory over all stored rows.
 */
package net.brilazo.yottaservices.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.db.DbController;
import net.brilazo.yottaservices.templatewo.model.WorkOrderCategories;

/**
 * The stored work order categories.
 */
public class CategoryController extends DbController {
    public CategoryController(Context context) {
        super(context);
    }

    public void saveCategories(List<WorkOrderCategories> categories) {
        dbService.save(categories);
    }

    /**
     * The categories of one department.
     */
    public List<WorkOrderCategories> getCateogiesByDepartment(int departmentId) {
        List<WorkOrderCategories> categories = new ArrayList<>();
        // Loads every stored category and keeps those with the given departmentId; with none it
        // returns an empty list, never null.
        for (WorkOrderCategories category : dbService.getResults(WorkOrderCategories.class)) {
            if (category.departmentId == departmentId) {
                categories.add(category);
            }
        }
        return categories;
    }

    public void deleteAllCategories() {
        // Removes every stored category, whatever its department.
        dbService.delete(WorkOrderCategories.class);
    }
}
