package net.brilazo.yottaservices.activities;

import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR;
import static net.brilazo.yottaservices.AppTestSupport.INSPECTOR_PASSWORD;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import net.brilazo.yottaservices.AppTestSupport;
import net.brilazo.yottaservices.inspection.activities.InspectionHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void goodLoginOpensTheHomeOfTheRights() throws Exception {
        Intent home = AppTestSupport.logIn(INSPECTOR, INSPECTOR_PASSWORD);
        assertEquals(InspectionHomeActivity.class.getName(), home.getComponent().getClassName());
        AppTestSupport.launch(home);
    }
}
