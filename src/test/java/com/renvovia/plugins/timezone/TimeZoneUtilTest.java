/*
 * Exercises the TimeZoneUtil plugin's actions through a CordovaHost, reading each answer from the
 * mocked web view as JSON text or a plain string. Most tests change the JVM-wide default zone, so
 * resetZone restores it after each one. Timestamps go in as strings of epoch milliseconds in the
 * first argument.
 */
package com.renvovia.plugins.timezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import com.example.app.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneUtilTest {
    /**
     * At this instant New York is at -04:00, which the expected offsets below rely on.
     */
    private static final String JUNE_2024 = "[\"1718000000000\"]";
    private final CordovaHost host = new CordovaHost();

    @After
    public void resetZone() {
        // Null makes TimeZone fall back to the system's zone, so a zone set by one test cannot
        // leak into the next.
        TimeZone.setDefault(null);
    }

    private PluginResult exec(String action, String args) {
        return host.exec("TimeZoneUtil", action, args);
    }

    @Test
    public void getCurrentTimeZoneDescribesDefaultZoneAndReportsErrors() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        PluginResult result = exec("getCurrentTimeZone", JUNE_2024);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // Slashes in the raw message appear escaped as \/, and displayName puts the GMT offset
        // before the id.
        assertEquals("{\"displayName\":\"(GMT+05:30) Asia\\/Kolkata\",\"id\":\"Asia\\/Kolkata\"}", result.getMessage());

        // A timestamp that is not a number ends in ERROR carrying the parse exception's message.
        result = exec("getCurrentTimeZone", "[\"soon\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("For input string: \"soon\"", result.getStrMessage());
        assertEquals("No such action defined", exec("getZone", "[]").getStrMessage());
    }

    @Test
    public void getTimeZonesSortsByOffsetAtTheMoment() throws Exception {
        JSONArray zones = new JSONArray(exec("getTimeZones", JUNE_2024).getMessage());
        JSONObject first = zones.getJSONObject(0);
        // Etc/GMT+12 lies twelve hours behind UTC, so it comes first with -12 h = -43,200,000 ms.
        assertEquals("(GMT-12:00) Etc/GMT+12", first.getString("displayName"));
        assertEquals(-43200000, first.getInt("offset"));
        JSONObject newYork = null;
        // Starting at 1 compares each zone with the one before it, proving a non-decreasing order.
        // New York is picked out on the way at -4 h = -14,400,000 ms, and if it were absent the
        // null would fail the test below.
        for (int i = 1; i < zones.length(); i++) {
            JSONObject zone = zones.getJSONObject(i);
            assertTrue(zones.getJSONObject(i - 1).getInt("offset") <= zone.getInt("offset"));
            newYork = zone.getString("id").equals("America/New_York") ? zone : newYork;
        }
        assertEquals("(GMT-04:00) America/New_York", newYork.getString("displayName"));
        assertEquals(-14400000, newYork.getInt("offset"));
    }

    @Test
    public void setTimeZoneNeedsPermissionAndGetOptionsTellsOnce() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Without SET_TIME_ZONE the action still reports OK but leaves the default zone as it was,
        // and getOptions answers false.
        assertEquals(PluginResult.Status.OK.ordinal(), exec("setTimeZone", "[\"America/New_York\"]").getStatus());
        assertEquals("Asia/Kolkata", TimeZone.getDefault().getID());
        assertEquals("false", exec("getOptions", "[]").getMessage());

        shadowOf(host.activity.getApplication()).grantPermissions("android.permission.SET_TIME_ZONE");
        exec("setTimeZone", "[\"America/New_York\"]");
        assertEquals("America/New_York", TimeZone.getDefault().getID());
        // After a permitted change getOptions answers true once, and the second call answers
        // false.
        assertEquals("true", exec("getOptions", "[]").getMessage());
        assertEquals("false", exec("getOptions", "[]").getMessage());
    }

    @Test
    public void sysChooseTimeZoneAnswersWhenSettingsClose() {
        PluginResult result = exec("sysChooseTimeZone", JUNE_2024);
        // NO_RESULT with keepCallback leaves callback cb open for the answer that comes after the
        // settings screen.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), result.getStatus());
        assertTrue(result.getKeepCallback());
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_DATE_SETTINGS, started.intent.getAction());

        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // The zone is changed first to stand for the user's choice. Returning with the recorded
        // request code lets CordovaInterfaceImpl route the result to the plugin, which answers on
        // cb with the zone in force at that moment.
        host.cordova.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
        result = host.lastResult("cb");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("{\"displayName\":\"(GMT+02:00) Europe\\/Berlin\",\"id\":\"Europe\\/Berlin\"}", result.getMessage());
    }

    @Test
    public void getAutomaticTimezoneAndRestartApplication() {
        PluginResult result = exec("getAutomaticTimezone", "[]");
        // With AUTO_TIME_ZONE never written the lookup fails, and the error carries the setting's
        // name as its message.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("auto_time_zone", result.getStrMessage());
        Settings.Global.putInt(host.activity.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        assertEquals("1", exec("getAutomaticTimezone", "[]").getMessage());

        assertEquals(PluginResult.Status.OK.ordinal(), exec("restartApplication", "[]").getStatus());
    }
}
