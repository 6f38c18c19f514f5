/*
 * Exercises the controllers that store and look up sites, categories, visit time slots,
 * inspections, inspection models and the login in the app's local store. Each test saves plain
 * objects, then reads them back through a lookup. Several reads go through a newly built
 * controller, which shows the data comes from the store rather than from the instance that saved
 * it. The assertions trace which stored fields each lookup filters on.
 */
package net.brilazo.yottaservices.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import net.brilazo.yottaservices.api.result.LoginResult;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.inspection.model.Inspection;
import net.brilazo.yottaservices.inspection.model.InspectionModel;
import net.brilazo.yottaservices.model.Site;
import net.brilazo.yottaservices.model.UserTimeSlot;
import net.brilazo.yottaservices.templatewo.model.WorkOrderCategories;
import net.brilazo.yottaservices.utils.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The lookups of the stored sites, visits, inspections, models, categories and login. */
@RunWith(RobolectricTestRunner.class)
public class ControllerRulesTest {

    /**
     * The Robolectric application shared by all controllers built in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sitesByZoneIgnoreCaseAndCategoriesGoByDepartment() {
        List<Site> sites = new ArrayList<>();
        // The zones differ in case and include null. The ids become "site-Z1", "site-z1",
        // "site-null" and "site-Z2".
        for (String zone : new String[]{"Z1", "z1", null, "Z2"}) {
            Site site = new Site();
            site.siteId = "site-" + zone;
            site.zoneId = zone;
            sites.add(site);
        }
        SiteController siteController = new SiteController(app);
        siteController.saveSites(sites);
        // Both "Z1" and "z1" match, so the zone lookup ignores case.
        assertEquals(2, siteController.getSitesByZone("Z1").size());
        // A null zone finds nothing, not even the site whose zone is null.
        assertTrue(siteController.getSitesByZone(null).isEmpty());

        List<WorkOrderCategories> categories = new ArrayList<>();
        // Departments 7, 8 and 7 give two categories for 7 and none for 9.
        for (int department : new int[]{7, 8, 7}) {
            WorkOrderCategories category = new WorkOrderCategories();
            category.departmentId = department;
            categories.add(category);
        }
        CategoryController categoryController = new CategoryController(app);
        categoryController.saveCategories(categories);
        // The method name is used as the controller declares it.
        assertEquals(2, categoryController.getCateogiesByDepartment(7).size());
        assertTrue(categoryController.getCateogiesByDepartment(9).isEmpty());
    }

    @Test
    public void aVisitIsClosedInPlaceAndOnlyUnsyncedVisitsAreSent() {
        UserTimeSlotsController controller = new UserTimeSlotsController(app);
        // The geofence service: enter opens a slot, exit closes the site's latest one.
        UserTimeSlot slot = new UserTimeSlot();
        slot.siteId = "S1";
        slot.timeIn = "2026-12-17T08:00:00";
        controller.saveTimeSlot(slot);
        // The last slot for the site is taken as its latest and saved again with a time out.
        List<UserTimeSlot> forSite = controller.getTimeSlotsForSite("S1");
        forSite.get(forSite.size() - 1).timeOut = "2026-12-17T09:00:00";
        controller.saveTimeSlot(forSite.get(forSite.size() - 1));
        // A new controller reads back one slot with the time out, so the second save updated the
        // row instead of adding one.
        forSite = new UserTimeSlotsController(app).getTimeSlotsForSite("S1");
        assertEquals(1, forSite.size());
        assertEquals("2026-12-17T09:00:00", forSite.get(0).timeOut);

        // Built from a user and a site id. The slot marked as synced must be left out of the
        // unsynced list.
        UserTimeSlot synced = new UserTimeSlot("u", "S2");
        synced.isDataSync = true;
        controller.saveTimeSlot(synced);
        controller.saveTimeSlot(new UserTimeSlot("u", "S3"));
        List<UserTimeSlot> unsynced = controller.getUnSyncedTimeSlots();
        assertEquals(2, unsynced.size());
        // Unsynced slots come back in save order, S1 then S3, with S2 skipped.
        assertEquals(Arrays.asList("S1", "S3"), Arrays.asList(unsynced.get(0).siteId, unsynced.get(1).siteId));

        // After a successful upload the sync deletes the slots it sent.
        for (UserTimeSlot sent : unsynced) {
            // Deletes each slot the sync would have uploaded.
            controller.deleteTimeSlot(sent);
        }
        assertTrue(controller.getUnSyncedTimeSlots().isEmpty());
        // The synced slot for S2 is untouched by the deletes.
        assertEquals(1, controller.getTimeSlotsForSite("S2").size());
    }

    /**
     * Builds an inspection with only the fields the lookups filter on: id, flag and project id.
     */
    private static Inspection inspection(int id, int flag, String projectInspectionId) {
        Inspection inspection = new Inspection();
        inspection.inspectionId = id;
        inspection.flag = flag;
        inspection.projectInspectionId = projectInspectionId;
        return inspection;
    }

    /**
     * Maps inspections to their ids so whole result lists can be compared in order.
     */
    private static List<Integer> ids(List<Inspection> inspections) {
        List<Integer> ids = new ArrayList<>();
        for (Inspection inspection : inspections) {
            ids.add(inspection.inspectionId);
        }
        return ids;
    }

    @Test
    public void inspectionsGoByFlagAndProject() {
        InspectionController controller = new InspectionController(app);
        // The id 0 inspection has flag 0 and no project, which makes it the only match for state 0
        // below.
        controller.saveInspection(inspection(0, 0, null));
        controller.saveInspection(inspection(11, 5, ""));
        controller.saveInspection(inspection(12, 5, "PI-1"));
        controller.saveInspection(inspection(13, 0, "pi-1"));
        controller.saveInspection(inspection(14, 0, "PI-2"));

        // Flag 5 with an empty project id counts as a non-project inspection, so 11 matches and 12
        // with "PI-1" does not.
        assertEquals(Arrays.asList(11), ids(controller.getInspectionsForState(5)));
        // 13 and 14 also have flag 0 but carry project ids, so only 0 is returned.
        assertEquals(Arrays.asList(0), ids(controller.getInspectionsForState(0)));
        // The project lookup takes the flag and returns only flag 5 inspections with a project id,
        // here 12.
        assertEquals(Arrays.asList(12), ids(controller.getInspectionsForProject(5)));
        // "pi-1" matches "PI-1", so project ids are compared ignoring case. 12 is left out because
        // its flag is 5, not the draft flag 0.
        assertEquals(Arrays.asList(13), ids(controller.getDraftsForProject("PI-1")));
        assertEquals(12, controller.getInspection(12).inspectionId);
        // An inspection the server has not numbered yet (id 0) is never matched by id.
        assertNull(controller.getInspection(0));

        // Models are stored for the service in use and read back per service.
        PrefManager.saveInt(app, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_PROJECTINSPECTIONS.getIndex());
        // Saving reads SERVICE_IN_USE at that moment, so the preference must be set before each
        // save.
        controller.saveInspectionModels(Collections.singletonList(model("m-project")));
        PrefManager.saveInt(app, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
        controller.saveInspectionModels(Collections.singletonList(model("m-site")));
        assertEquals("m-site", controller.getModelsforInspections().get(0).accountInspectionModelId);
        // One model per kind: the project model is not returned with the site inspection models.
        assertEquals(1, controller.getModelsforInspections().size());
        assertEquals("m-project", controller.getModelsforProjectInspections().get(0).accountInspectionModelId);
        // The project model is stored with serviceType 1 under the project inspections service.
        assertEquals(1, controller.getInspectionMode("m-project").serviceType);
    }

    private static InspectionModel model(String id) {
        InspectionModel model = new InspectionModel();
        model.accountInspectionModelId = id;
        return model;
    }

    @Test
    public void onlyTheLatestLoginIsKept() {
        // Nothing is stored before the first saveLogin.
        LoginController controller = new LoginController(app);
        assertNull(controller.getLoginResult());
        for (String user : new String[]{"first", "second"}) {
            LoginResult login = new LoginResult();
            login.userName = user;
            controller.saveLogin(login);
        }
        // A new controller sees only the second login, so each save replaces the one before.
        assertEquals("second", new LoginController(app).getLoginResult().userName);
    }
}
