/*
 * Calls the local-notification plugin's static helpers, LaunchUtils and TimeZoneUtil, directly on
 * the Robolectric application rather than through Cordova. The tests cover launching the app,
 * keeping a zone id across a change, the flag set by the TimeZoneUtil plugin, and date conversion
 * and differences.
 */
package de.garderel.cordova.plugin.localnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.example.app.CordovaHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetZone() {
        TimeZone.setDefault(null);
    }

    @Test
    public void launchAppStartsTheLauncherActivity() {
        LaunchUtils.launchApp(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.app.MainActivity", started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking with the four flags lets other flags be present while still requiring all four.
        assertEquals(flags, started.getFlags() & flags);
    }

    @Test
    public void savedTimeZoneIdOutlivesAChangeOfZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // The id saved here is read back after the default changes, while the current id follows
        // the new default.
        TimeZoneUtil.saveTimeZoneID(app);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        assertEquals("Asia/Kolkata", TimeZoneUtil.getOldTimeZoneID(app));
        assertEquals("America/New_York", TimeZoneUtil.getCurrentTimeZoneID());
    }

    @Test
    public void timeZoneSetReadsTheFlagOfTheTimeZonePlugin() {
        // The flag reads false before any setTimeZone and true once the TimeZoneUtil plugin
        // changes the zone with SET_TIME_ZONE granted.
        assertEquals(false, TimeZoneUtil.getTimeZoneSet(app));
        CordovaHost host = new CordovaHost();
        shadowOf(app).grantPermissions("android.permission.SET_TIME_ZONE");
        host.exec("TimeZoneUtil", "setTimeZone", "[\"America/New_York\"]");
        assertEquals(true, TimeZoneUtil.getTimeZoneSet(app));
    }

    @Test
    public void convertsZonesAndDiffsDates() {
        Date june2024 = new Date(1718000000000L);
        // Moving the instant from Berlin to UTC gives a date 7,200,000 ms (2 h) later.
        Date converted = TimeZoneUtil.convertTimeZone(june2024, TimeZone.getTimeZone("Europe/Berlin"), TimeZone.getTimeZone("UTC"));
        assertEquals(7200000, converted.getTime() - june2024.getTime());
        // 90 minutes counts as 1 whole hour, with the fraction dropped; swapping the dates gives
        // -90, so the diff is the second date minus the first.
        assertEquals(1, TimeZoneUtil.getDateDiff(new Date(0), new Date(90 * 60000), TimeUnit.HOURS));
        assertEquals(-90, TimeZoneUtil.getDateDiff(new Date(90 * 60000), new Date(0), TimeUnit.MINUTES));
    }
}
