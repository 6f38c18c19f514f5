package net.brilazo.yottaservices.templatewo.listeners;

/**
 * Called by a work order question view after it has written an answer into its question.
 */
public interface SaveWorkOrderListener {

    void saveWorkOrder();
}
