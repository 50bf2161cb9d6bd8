package com.torlavan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Returns a device identifier: the IMEI through TelephonyManager up to API 28, and ANDROID_ID
 * above that.
 */
public class IMEIPlugin extends CordovaPlugin {
  private static final String LOG_TAG = "IMEI";
  /**
   * Overwritten on each execute, so a permission result answers the most recent call.
   */
  private CallbackContext callbackContext;
    // Request code to identify the phone state permission request
  public static final int REQUEST_CODE = 0;
  private String [] permissions = { Manifest.permission.READ_PHONE_STATE };
  static final int ANDROID_P = Build.VERSION_CODES.P;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    this.callbackContext = callbackContext;
    if (action.equals("get")) {
        // Above API 28 no phone-state permission is needed, because ANDROID_ID is read instead.
        if (Build.VERSION.SDK_INT > ANDROID_P || hasPermission()) {
            return getIMEI();
        } else {
            // The result of the request answers this same callback from onRequestPermissionResult.
            requestPermission(REQUEST_CODE);
            return true;
        }
    }
    // Reached for unknown actions only.
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
    return false;  
  }

  public boolean getIMEI() {
    String deviceId = null;
    if (Build.VERSION.SDK_INT <= ANDROID_P) {
      TelephonyManager telephonyManager = ((TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE));
      if (ActivityCompat.checkSelfPermission(cordova.getActivity().getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
          // Without the permission no id is available and an error is reported
          deviceId = null;
      } else {
          deviceId = telephonyManager.getDeviceId();
      }
    } else {
      deviceId = android.provider.Settings.Secure.getString(cordova.getActivity().getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }
    if (deviceId != null) {
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, deviceId));
      return true;
    } else {
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
      return false;
    }
  }
    
  /**
    * Check whether all required permissions are granted.
    * 
    * @return true if every permission is granted.
    */
  public boolean hasPermission() {
    for(String p : permissions)
    {
        if(!PermissionHelper.hasPermission(this, p))
        {
            return false;
        }
    }
    return true;
  }
    
  /*
    * Requests the permissions this plugin needs.
    *
    * @param requestCode The code to get request action with
    */
  public void requestPermission(int requestCode)
  {
      PermissionHelper.requestPermissions(this, requestCode, permissions);
  }

  /**
    * processes the result of permission request
    *
    * @param requestCode  The code to get request action with
    * @param permissions  The permissions list to be requested;
    * @param grantResults The results (SUCCESS or DENIED)
    */
   @Override
   public void onRequestPermissionResult(int requestCode, String[] permissions, 
                                         int[] grantResults) throws JSONException
   {
       for(int r:grantResults)
       {
           // Any single denial ends the request with ILLEGAL_ACCESS_EXCEPTION.
           if(r == PackageManager.PERMISSION_DENIED)
           {
               Log.d(LOG_TAG, "Permission Denied for " + LOG_TAG + " plugin!");
               PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
               callbackContext.sendPluginResult(result);
               return;
           }
       }
       switch(requestCode)
       {
        case REQUEST_CODE:
            getIMEI();
            break;
       }
   }
}
