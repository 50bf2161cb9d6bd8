/*
 * Tests which identifier the IMEIPlugin's get action answers with under different SDK levels and
 * permission states, driving it through a CordovaHost. SDK_INT is overwritten by reflection for
 * the Android P cases and restored after each test, because the field is static and the change
 * would otherwise carry into later tests. The permission flow is followed through the activity's
 * recorded request and Cordova's onRequestPermissionResult.
 */
package com.torlavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.example.app.CordovaHost;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IMEIPluginTest {
    private static final int SDK = Build.VERSION.SDK_INT;
    private final CordovaHost host = new CordovaHost();

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    /**
     * Fakes an SDK 28 device whose TelephonyManager reports a device id, granting READ_PHONE_STATE
     * only when asked to.
     */
    private void atAndroidP(boolean granted) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf((TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        if (granted) {
            shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
    }

    private static void assertAnswer(PluginResult.Status status, String message, PluginResult result) {
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void getAnswersAndroidIdAboveP() {
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // With the SDK level left unchanged, get answers the ANDROID_ID stored in secure settings.
        assertAnswer(PluginResult.Status.OK, "9774d56d682e549c", host.exec("IMEIPlugin", "get", "[]"));
        // The action imei ends in ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.exec("IMEIPlugin", "imei", "[]").getStatus());
    }

    @Test
    public void getAnswersImeiAtPWithPermission() {
        atAndroidP(true);
        assertAnswer(PluginResult.Status.OK, "356938035643809", host.exec("IMEIPlugin", "get", "[]"));
    }

    @Test
    public void getAtPAsksForPermissionAndAnswersWithItsResult() throws Exception {
        atAndroidP(false);
        // Calls the plugin manager directly because host.exec would verify that a result was
        // already sent, and none is sent until the permission is answered.
        host.pluginManager.exec("IMEIPlugin", "get", "cb", "[]");
        verify(host.webView, never()).sendPluginResult(any(), eq("cb"));
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Passing the activity's request code lets Cordova route the result back to the plugin,
        // which then answers the held callback with the device id.
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertAnswer(PluginResult.Status.OK, "356938035643809", host.lastResult("cb"));

        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // A fresh callback id keeps lastResult from picking up the answer already sent to cb; the
        // denied request ends in ILLEGAL_ACCESS_EXCEPTION.
        host.pluginManager.exec("IMEIPlugin", "get", "cb2", "[]");
        request = shadowOf(host.activity).getLastRequestedPermission();
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION.ordinal(), host.lastResult("cb2").getStatus());
    }
}
