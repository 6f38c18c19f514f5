/*
 * Wraps a list of UserTimeSlot records that starts empty, not null.
 */
package net.brilazo.yottaservices.model;

import java.util.ArrayList;

public class UserTimeSlotsModel {
    public ArrayList<UserTimeSlot> timeSlots = new ArrayList<>();
}
