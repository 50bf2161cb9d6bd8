/*
 * Drives the BatteryListener plugin through a CordovaHost and Robolectric's broadcast shadows. It
 * checks that getBatteryInfo answers from the latest ACTION_BATTERY_CHANGED broadcast and that
 * destroying the plugins removes its receiver. Results are read from the mocked web view, so each
 * one is what the JavaScript callback would get.
 */
package com.garbetor.cordova.plugins.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.example.app.CordovaHost;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryListenerTest {
    private static Intent battery(int level, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void getBatteryInfoFollowsBroadcastsUntilDestroyed() {
        CordovaHost host = new CordovaHost();
        // Sent sticky so a receiver registered after the send still gets it; level 42 with plugged
        // value 2 is expected back as batteryLevel 42 and isPlugged true.
        host.activity.sendStickyBroadcast(battery(42, 2));
        PluginResult result = host.exec("BatteryListener", "getBatteryInfo", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("{\"batteryLevel\":42,\"isPlugged\":true}", result.getMessage());

        host.activity.sendBroadcast(battery(17, 0));
        // A plain broadcast is only queued, so idling the main looper delivers it before the next
        // call; plugged value 0 comes back as isPlugged false.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"batteryLevel\":17,\"isPlugged\":false}",
                host.exec("BatteryListener", "getBatteryInfo", "[]").getMessage());

        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // The receiver sits on the Application, so both its presence and its removal by onDestroy
        // are checked there.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(changed));
        host.pluginManager.onDestroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(changed));

        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                host.exec("BatteryListener", "getBatteryLevel", "[]").getStatus());
    }
}
