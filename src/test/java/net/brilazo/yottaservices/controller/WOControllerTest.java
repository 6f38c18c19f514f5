/*
 * Checks how WOController files work orders and templates in the local store and how each list
 * selects them. The save helper stores an order with its id, a template work order id of "T-" plus
 * that id, a project id, a statusId and a state. The tests then compare lists by id in save order.
 * Each work order test empties the store first, and the template helper clears templates before
 * saving, so earlier rows cannot leak into a result.
 */
package net.brilazo.yottaservices.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.brilazo.yottaservices.templatewo.controller.WOController;
import net.brilazo.yottaservices.templatewo.model.WorkOrder;
import net.brilazo.yottaservices.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaservices.workorder.enums.WorkOrderState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The work order and template lists the work order screens and services read from the store. */
@RunWith(RobolectricTestRunner.class)
public class WOControllerTest {

    /**
     * One controller per test instance, built on the Robolectric application.
     */
    private final WOController controller = new WOController(RuntimeEnvironment.getApplication());

    /**
     * Derives templateWorkOrderId from the id, so "b" is stored as "T-b" and
     * getWorkOrderForWorkOrderId("T-b") must find "b".
     */
    private void save(String id, String projectId, int statusId, WorkOrderState state) {
        WorkOrder order = new WorkOrder();
        order.id = id;
        order.templateWorkOrderId = "T-" + id;
        order.projectWorkOrderId = projectId;
        order.statusId = statusId;
        order.state = state;
        controller.saveWorkOrder(order);
    }

    private static List<String> ids(List<WorkOrder> orders) {
        List<String> ids = new ArrayList<>();
        for (WorkOrder order : orders) {
            ids.add(order.id);
        }
        return ids;
    }

    @Test
    public void standaloneOrdersProjectTasksAndDraftsAreFilteredApart() {
        // Empties the store so the lists hold only the seven orders saved here.
        controller.deleteAllWorkOrders();
        save("a", null, 4, WorkOrderState.INPROGRESS);
        save("b", "", 1, WorkOrderState.INPROGRESS);
        save("c", "0", 4, WorkOrderState.OPEN);
        save("d", "P1", 4, WorkOrderState.INPROGRESS);
        save("e", "p1", 12, WorkOrderState.NEW);
        save("f", "P2", 12, WorkOrderState.NEW);
        save("g", "P1", 1, WorkOrderState.OPEN);

        // Standalone means no project or project "0"; one list goes by statusId, the other by state.
        assertEquals(Arrays.asList("a", "c"), ids(controller.getAllWorkOrders(WorkOrderState.INPROGRESS)));
        // This list follows the state: a and b are INPROGRESS, and b's empty project counts as
        // standalone. d is skipped for its project.
        assertEquals(Arrays.asList("a", "b"), ids(controller.getAllWorkOrdersByState(WorkOrderState.INPROGRESS)));
        // Only project orders count as tasks. Of those, d is in progress, while g (OPEN) and the
        // NEW ones are not.
        assertEquals(Arrays.asList("d"), ids(controller.getTasksForState(WorkOrderState.INPROGRESS)));
        assertEquals(Arrays.asList("e", "f"), ids(controller.getTasksForState(WorkOrderState.NEW)));
        // "p1" matches "P1", so the project id is compared ignoring case. d and g in P1 are not
        // drafts, and f is in P2.
        assertEquals(Arrays.asList("e"), ids(controller.getDraftsForProject("P1")));
        // A null project yields an empty list rather than the drafts with no project.
        assertTrue(controller.getDraftsForProject(null).isEmpty());
    }

    @Test
    public void aStoredOrderIsFoundByItsIdsAndUpdatedInPlace() {
        controller.deleteAllWorkOrders();
        save("a", null, 4, WorkOrderState.INPROGRESS);
        save("b", null, 4, WorkOrderState.INPROGRESS);

        WorkOrder order = controller.getWorkOrderForWorkOrderId("T-b");
        assertEquals("b", order.id);
        // The stored order comes back marked as local.
        assertTrue(order.isLocal);
        assertEquals("T-a", controller.getWorkOrder("a").templateWorkOrderId);

        order.state = WorkOrderState.COMPLETED;
        // Saving the read order with a new state updates its row: the count stays 2 and only a is
        // still in progress.
        controller.saveWorkOrder(order);
        assertEquals(2, controller.getAllWorkOrders().size());
        assertEquals(Arrays.asList("a"), ids(controller.getAllWorkOrdersByState(WorkOrderState.INPROGRESS)));

        // Deletes the object read from the store, leaving only b.
        controller.deleteWorkOrder(controller.getWorkOrder("a"));
        assertEquals(Arrays.asList("b"), ids(controller.getAllWorkOrders()));
    }

    private void saveTemplates() {
        List<WorkOrderTemplate> templates = new ArrayList<>();
        // Type null joins to the id "tnull", so the four templates are tnull, t0, t1 and t2.
        for (String type : new String[]{null, "0", "1", "2"}) {
            WorkOrderTemplate template = new WorkOrderTemplate();
            template.accountTemplateId = "t" + type;
            template.templateType = type;
            templates.add(template);
        }
        // Clears all templates first, so calling this helper twice does not double the rows.
        controller.deleteAllWOTemplates();
        controller.saveWOTemplates(templates);
    }

    private static List<String> templateIds(List<WorkOrderTemplate> templates) {
        List<String> ids = new ArrayList<>();
        for (WorkOrderTemplate template : templates) {
            ids.add(template.accountTemplateId);
        }
        return ids;
    }

    @Test
    public void templatesSplitByTypeAndEachRefreshKeepsTheOtherKind() {
        saveTemplates();
        // Maintenance templates are those of type null or "0", in save order.
        assertEquals(Arrays.asList("tnull", "t0"), templateIds(controller.getTemplatesForMaintenance()));
        assertEquals(Arrays.asList("t1"), templateIds(controller.getTemplatesForProjects()));
        // Type "2" is in neither list but is still found by id.
        assertEquals("2", controller.getTemplateById("t2").templateType);

        // LoadingActivity clears the kind of the service in use before storing the fresh ones.
        controller.deleteTemplatesForMaintenance();
        // Only t1 is left, so this delete removes tnull, t0 and t2.
        assertEquals(Arrays.asList("t1"), templateIds(controller.getAllTemplates()));

        saveTemplates();
        controller.deleteTemplatesForProjects();
        // Here t1 and t2 go, so a type "2" template is removed by either delete.
        assertEquals(Arrays.asList("tnull", "t0"), templateIds(controller.getAllTemplates()));
    }
}
