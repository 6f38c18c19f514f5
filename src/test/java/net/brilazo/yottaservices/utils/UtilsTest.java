/*
 * Tests static helpers in Utils: token expiry read from LoginResult.tokenExpires, whether each
 * service's rights object has any right set, the service index stored under SERVICE_IN_USE, and
 * the current time as text. The expiry test changes the default locale and restores it in finally,
 * so later tests in the same JVM keep the device's locale.
 */
package net.brilazo.yottaservices.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import net.brilazo.yottaservices.api.result.LoginResult;
import net.brilazo.yottaservices.enums.YottaServicesAvailable;
import net.brilazo.yottaservices.inspection.model.InspectionRights;
import net.brilazo.yottaservices.projectInspections.model.ProjectInspectionRights;
import net.brilazo.yottaservices.pwo.model.ProjectRights;
import net.brilazo.yottaservices.templatewo.model.TemplateWorkOrderRights;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The token, rights, service and clock helpers the screens and services share. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static LoginResult login(String tokenExpires) {
        LoginResult login = new LoginResult();
        login.tokenExpires = tokenExpires;
        return login;
    }

    @Test
    public void tokenExpiresAtTheServersDateAndWhenUnreadable() {
        // The server writes the expiry in English, whatever the device's language.
        Locale deviceLocale = Locale.getDefault();
        // With a German default, a parser that followed the device locale could not read the
        // English day and month names this format writes, so the expiry must be parsed in English.
        Locale.setDefault(Locale.GERMANY);
        try {
            SimpleDateFormat server = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            String inAnHour = server.format(new Date(System.currentTimeMillis() + 3600_000L));
            String anHourAgo = server.format(new Date(System.currentTimeMillis() - 3600_000L));

            assertFalse(Utils.hasUserTokenExpired(login(inAnHour)));
            assertTrue(Utils.hasUserTokenExpired(login(anHourAgo)));
            // A value in another layout, a null value and a null login all count as expired rather
            // than throwing.
            assertTrue(Utils.hasUserTokenExpired(login("2026-12-17T10:00:00")));
            assertTrue(Utils.hasUserTokenExpired(login(null)));
            assertTrue(Utils.hasUserTokenExpired(null));
        } finally {
            Locale.setDefault(deviceLocale);
        }
    }

    @Test
    public void aServiceOpensWithAnyOfItsRights() {
        // For each of the four checks, a null rights object and a new one with no field set are
        // disabled, and setting any one field to 1 is enough to enable it.
        assertFalse(Utils.inspectionsEnabled(null));
        InspectionRights inspection = new InspectionRights();
        assertFalse(Utils.inspectionsEnabled(inspection));
        inspection.pending = 1;
        assertTrue(Utils.inspectionsEnabled(inspection));

        assertFalse(Utils.templateWORightsEnabled(null));
        TemplateWorkOrderRights templateWO = new TemplateWorkOrderRights();
        assertFalse(Utils.templateWORightsEnabled(templateWO));
        templateWO.assigned = 1;
        assertTrue(Utils.templateWORightsEnabled(templateWO));

        assertFalse(Utils.projectWORightsEnabled(null));
        ProjectRights project = new ProjectRights();
        assertFalse(Utils.projectWORightsEnabled(project));
        project.view = 1;
        assertTrue(Utils.projectWORightsEnabled(project));

        assertFalse(Utils.projectInspectionsEnabled(null));
        ProjectInspectionRights projectInspection = new ProjectInspectionRights();
        assertFalse(Utils.projectInspectionsEnabled(projectInspection));
        projectInspection.create = 1;
        assertTrue(Utils.projectInspectionsEnabled(projectInspection));
    }

    @Test
    public void theServiceInUseIsTheIndexTheLoginStored() {
        Application app = RuntimeEnvironment.getApplication();
        // With nothing stored the helper returns 0, and the loop shows that no service uses index
        // 0, so 0 never names a real service.
        assertEquals(0, Utils.getServiceInUse(app));
        for (YottaServicesAvailable service : YottaServicesAvailable.values()) {
            // As LoginActivity and the services screen store it.
            PrefManager.saveInt(app, "SERVICE_IN_USE", service.getIndex());
            assertEquals(service.getIndex(), Utils.getServiceInUse(app));
            assertTrue(service.getIndex() != 0);
        }
    }

    @Test
    public void currentTimeIsWrittenInTheServersFormat() {
        String now = Utils.getCurrentTime();
        // The written format has no zone or milliseconds; reading it back with getDateFromString
        // must land within 5 seconds of now, so writer and reader work in the same zone.
        assertTrue(now, now.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
        long read = Utils.getDateFromString(now).getTime();
        assertTrue(Math.abs(read - System.currentTimeMillis()) < 5000);

        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date());
        assertEquals(today, Utils.getCurrentTime("dd/MM/yyyy"));
    }
}
