package net.brilazo.yottaservices.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.db.DbController;
import net.brilazo.yottaservices.model.UserTimeSlot;

/**
 * The stored site visits (time in and out). A slot read from here and saved again updates its
 * own record.
 */
public class UserTimeSlotsController extends DbController {
    public UserTimeSlotsController(Context context) {
        super(context);
    }

    public void saveTimeSlot(UserTimeSlot timeSlot) {
        dbService.save(timeSlot);
    }

    /**
     * The slots of one site in the order they were first saved, so the last one is the latest
     * visit.
     */
    public List<UserTimeSlot> getTimeSlotsForSite(String siteId) {
        List<UserTimeSlot> timeSlots = new ArrayList<>();
        for (UserTimeSlot timeSlot : dbService.getResults(UserTimeSlot.class)) {
            if (timeSlot.siteId != null && timeSlot.siteId.equals(siteId)) {
                timeSlots.add(timeSlot);
            }
        }
        return timeSlots;
    }

    /**
     * The slots not sent to the server yet, in the order they were first saved.
     */
    public List<UserTimeSlot> getUnSyncedTimeSlots() {
        List<UserTimeSlot> timeSlots = new ArrayList<>();
        for (UserTimeSlot timeSlot : dbService.getResults(UserTimeSlot.class)) {
            if (!timeSlot.isDataSync) {
                timeSlots.add(timeSlot);
            }
        }
        return timeSlots;
    }

    public void deleteTimeSlot(UserTimeSlot timeSlot) {
        dbService.deleteObject(timeSlot);
    }
}
