/*
 * Uses the inherited dbService to store, look up and delete WorkOrder and WorkOrderTemplate
 * records. The list queries load every WorkOrder and filter it in memory. They split records on
 * projectWorkOrderId: empty or "0" on one side, any other value on the other. Templates are split
 * on templateType, null or "0" versus "1". The two deleteTemplatesFor methods rebuild the template
 * table by clearing it and then saving back the other group.
 */
package net.brilazo.yottaservices.templatewo.controller;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaservices.db.DbController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

public class WOController extends DbController{
    public WOController(Context mContext) {
        super(mContext);
    }

    /**
     * Sets isLocal before saving, so every record stored through this method is marked local.
     */
    public void saveWorkOrder(WorkOrder workOrder) {
        workOrder.isLocal = true;
        dbService.save(workOrder);
    }

    /**
     * Matches the argument against the id column.
     */
    public WorkOrder getWorkOrder(String projectId) {
        return dbService.getResultById(WorkOrder.class, "id", projectId);
    }

    /**
     * Matches against templateWorkOrderId; WoStateTransferController uses this to find the local
     * copy of an order after a successful API call.
     */
    public WorkOrder getWorkOrderForWorkOrderId(String workOrderId) {
        return dbService.getResultById(WorkOrder.class, "templateWorkOrderId", workOrderId);
    }

    public List<WorkOrder> getAllWorkOrders() {
        return dbService.getResults(WorkOrder.class);
    }

    public void deleteWorkOrder(WorkOrder workOrder) {
        dbService.deleteObject(workOrder);
    }

    /**
     * Compares the numeric statusId with the state's index and keeps only orders with no project
     * link (projectWorkOrderId empty or "0"). For example, an order whose statusId equals the
     * index but whose projectWorkOrderId is "12" is left out.
     */
    public List<WorkOrder> getAllWorkOrders(WorkOrderState workOrderState) {
        List<WorkOrder> filteredWorkOrders = new ArrayList<>();

        List<WorkOrder> workOrders = getAllWorkOrders();

        for (WorkOrder workOrder: workOrders) {
            if (workOrder.statusId == workOrderState.getIndex()
                    && (TextUtils.isEmpty(workOrder.projectWorkOrderId)
                    || workOrder.projectWorkOrderId.equalsIgnoreCase("0"))){
                filteredWorkOrders.add(workOrder);
            }
        }

        return filteredWorkOrders;
    }

    /**
     * Uses the same filter as the statusId overload, but compares the enum field state by
     * identity, so an order with a null state never matches even if its statusId does.
     */
    public List<WorkOrder> getAllWorkOrdersByState(WorkOrderState workOrderState) {
        List<WorkOrder> filteredWorkOrders = new ArrayList<>();

        List<WorkOrder> workOrders = getAllWorkOrders();

        for (WorkOrder workOrder: workOrders) {
            if (workOrder.state == workOrderState && (TextUtils.isEmpty(workOrder.projectWorkOrderId)
                    || workOrder.projectWorkOrderId.equalsIgnoreCase("0"))){
                filteredWorkOrders.add(workOrder);
            }
        }

        return filteredWorkOrders;
    }

    /**
     * Keeps orders whose projectWorkOrderId equals projectId, ignoring case, and whose state is
     * NEW; a null projectId matches nothing, because equalsIgnoreCase returns false for null.
     */
    public List<WorkOrder> getDraftsForProject(String projectId) {
        List<WorkOrder> draftWorkOrders = new ArrayList<>();
        List<WorkOrder> workOrders = getAllWorkOrders();
        if (workOrders != null && workOrders.size() > 0){
            for (WorkOrder workOrder : workOrders) {
                if (workOrder.projectWorkOrderId != null
                        && workOrder.projectWorkOrderId.equalsIgnoreCase(projectId)
                        && workOrder.state != null && workOrder.state == WorkOrderState.NEW) {
                    draftWorkOrders.add(workOrder);
                }
            }
        }

        return draftWorkOrders;
    }


    /**
     * Takes the opposite split from getAllWorkOrders: keeps only orders with a non-empty
     * projectWorkOrderId and compares states by index, so a projectWorkOrderId of "0" still counts
     * here.
     */
    public List<WorkOrder> getTasksForState(WorkOrderState state){
        List<WorkOrder> tasks = new ArrayList<>();
        List<WorkOrder> workOrders = getAllWorkOrders();
        if (workOrders != null && workOrders.size() > 0){
            for (WorkOrder workOrder : workOrders) {
                if (!TextUtils.isEmpty(workOrder.projectWorkOrderId)
                        && workOrder.state != null
                        && workOrder.state.getIndex() == state.getIndex()) {
                    tasks.add(workOrder);
                }
            }
        }

        return tasks;
    }

    public void deleteAllWorkOrders() {
        dbService.delete(WorkOrder.class);
    }


    public List<WorkOrderTemplate> getAllTemplates() {
        return  dbService.getResults(WorkOrderTemplate.class);
    }

    public void saveWOTemplates(List<WorkOrderTemplate> templates) {
        dbService.save(templates);
    }

    public void deleteAllWOTemplates() {
        dbService.delete(WorkOrderTemplate.class);
    }

    public WorkOrderTemplate getTemplateById(String id) {
        return dbService.getResultById(WorkOrderTemplate.class, "accountTemplateId", id);
    }

    /**
     * Appends eleven sample templates, indexes 0 through 10 inclusive, to the passed list and
     * returns that same list.
     */
    private List<WorkOrderTemplate> getSampleTemplates(List<WorkOrderTemplate> templates) {

        for (int i = 0; i <= 10; i++){

            templates.add(WorkOrderTemplate.getSampleTemplate(i));
        }

        return templates;
    }


    /**
     * Keeps only type "1" templates. They are copied out before the table is wiped, because
     * reading them after deleteAllWOTemplates would return none. Templates of any other non-null
     * type, such as "2", are dropped along with the maintenance ones.
     */
    public void deleteTemplatesForMaintenance() {

        ArrayList<WorkOrderTemplate> retainedTemplates = new ArrayList<>(
                        getTemplatesForProjects()
        );

        deleteAllWOTemplates();
        saveWOTemplates(retainedTemplates);
    }

    /**
     * Mirrors deleteTemplatesForMaintenance but retains templates typed null or "0"; type "1" and
     * every other type are removed.
     */
    public void deleteTemplatesForProjects() {

        ArrayList<WorkOrderTemplate> retainedTemplates = new ArrayList<>(
                        getTemplatesForMaintenance()
        );

        deleteAllWOTemplates();
        saveWOTemplates(retainedTemplates);
    }

    public List<WorkOrderTemplate> getTemplatesForMaintenance() {

        List<WorkOrderTemplate> origTemplates = dbService.getResults(WorkOrderTemplate.class);

        List<WorkOrderTemplate> templates = new ArrayList<>();

        // Templates without a type count as maintenance templates
        for (WorkOrderTemplate template : origTemplates) {
            if (template.templateType == null
                    || template.templateType.equalsIgnoreCase("0")) {
                templates.add(template);
            }
        }

        return templates;
    }

    /**
     * Only "1" qualifies, with case ignored; a null type goes to the maintenance list instead.
     */
    public List<WorkOrderTemplate> getTemplatesForProjects() {

        List<WorkOrderTemplate> origTemplates = dbService.getResults(WorkOrderTemplate.class);

        List<WorkOrderTemplate> templates = new ArrayList<>();

        for (WorkOrderTemplate template : origTemplates) {
            if (template.templateType != null && template.templateType.equalsIgnoreCase("1")) {
                templates.add(template);
            }
        }

        return templates;
    }
}
