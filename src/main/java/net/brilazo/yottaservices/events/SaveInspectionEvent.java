/*
 * Data-free event; MediaBaseFragment.deleteMedia posts it on the default EventBus after saving.
 */
package net.brilazo.yottaservices.events;

public class SaveInspectionEvent {
}
