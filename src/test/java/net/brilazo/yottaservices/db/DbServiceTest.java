package net.brilazo.yottaservices.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import net.brilazo.yottaservices.model.Site;
import net.brilazo.yottaservices.model.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The local store keeps what it saved across a new start of the app. */
@RunWith(RobolectricTestRunner.class)
public class DbServiceTest {

    /** The store as a newly started app process opens it: a new application object, same files. */
    private static DbService freshStore(Application app) {
        return DbService.getInstance(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
    }

    private static Zone zone(String id, String name) {
        Zone zone = new Zone();
        zone.zoneId = id;
        zone.description = name;
        return zone;
    }

    @Test
    public void storedObjectsComeBackAfterAFreshOpen() {
        Application app = RuntimeEnvironment.getApplication();
        DbService store = DbService.getInstance(app);
        store.save(Arrays.asList(zone("z1", "North"), zone("z2", "South")));
        Site site = new Site();
        site.siteId = "s1";
        site.radius = 250;
        store.save(site);

        DbService reopened = freshStore(app);
        List<Zone> zones = reopened.getResults(Zone.class);
        assertEquals(2, zones.size());
        assertEquals("North", zones.get(0).description);
        assertEquals("South", reopened.getResultById(Zone.class, "zoneId", "z2").description);
        assertNull(reopened.getResultById(Zone.class, "zoneId", "z3"));
        assertEquals(250, reopened.getResultById(Site.class, "siteId", "s1").radius);

        // A read object saved again replaces its own row; deleting it removes only that row.
        Zone north = zones.get(0);
        north.description = "North East";
        reopened.save(north);
        zones = freshStore(app).getResults(Zone.class);
        assertEquals(2, zones.size());
        assertEquals("North East", zones.get(0).description);
        reopened.deleteObject(north);
        zones = freshStore(app).getResults(Zone.class);
        assertEquals(1, zones.size());
        assertEquals("z2", zones.get(0).zoneId);

        // An equal copy the store never saw removes the row holding the same data.
        freshStore(app).deleteObject(zone("z2", "South"));
        assertEquals(0, freshStore(app).getResults(Zone.class).size());
        freshStore(app).delete(Site.class);
        assertEquals(0, DbService.getInstance(app).getResults(Site.class).size());
    }
}
