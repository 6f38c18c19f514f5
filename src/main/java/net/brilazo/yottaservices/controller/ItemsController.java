/*
 * Handles two independent record types through the inherited dbService: ItemCategory, which can be
 * saved and deleted, and MeasurementTypes, which can also be read back. Each type has its own save
 * and delete-all.
 */
package net.brilazo.yottaservices.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaservices.db.DbController;
import net.brilazo.yottaservices.model.ItemCategory;
import net.brilazo.yottaservices.templatewo.model.MeasurementTypes;

/**
 * The stored item categories (each with its items) and measurement types.
 */
public class ItemsController extends DbController {
    public ItemsController(Context context) {
        super(context);
    }

    public void saveItems(List<ItemCategory> itemCategories) {
        dbService.save(itemCategories);
    }

    public void deleteAllItems() {
        // Deletes only ItemCategory rows; stored measurement types are kept, just as
        // deleteAllMeasurements leaves item categories alone.
        dbService.delete(ItemCategory.class);
    }

    public void saveMeasurementTypes(List<MeasurementTypes> measurementTypes) {
        dbService.save(measurementTypes);
    }

    public List<MeasurementTypes> getMeasurements() {
        // Returns every stored measurement type as dbService gives it, with no filtering.
        return dbService.getResults(MeasurementTypes.class);
    }

    public void deleteAllMeasurements() {
        dbService.delete(MeasurementTypes.class);
    }
}
