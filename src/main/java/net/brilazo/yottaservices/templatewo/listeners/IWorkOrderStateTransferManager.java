package net.brilazo.yottaservices.templatewo.listeners;

/**
 * State moves of a template work order: the hand-offs to the submission service and the direct
 * status calls made from the work order screen.
 */
public interface IWorkOrderStateTransferManager {

    void submitWo();

    void resubmitWo();

    void deleteWo();

    void updateWo();

    void approveWo();

    void startWo();

    void reviewCompleteWo(String review);

    void rejectWo(String review);

    void returnWo(String review);

    void sendBack(String review);

    void reviewerReAssign();

    void cancelWo(String review);

    void getWorkOrderDetails(String workOrderId);
}
