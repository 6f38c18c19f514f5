/*
 * Work-order counterpart of UpdateInspectionsEvent, carrying the same single public isLocalUpdate
 * flag.
 */
package net.brilazo.yottaservices.events;

public class UpdateWorkOrderEvent {
    public boolean isLocalUpdate;
}
