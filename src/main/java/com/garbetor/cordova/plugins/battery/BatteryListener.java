/*
 * Reports the device's battery level and whether it is plugged in, keeping both values in fields
 * that a broadcast receiver refreshes. The first "getBatteryInfo" call reads the sticky battery
 * broadcast once and then registers a receiver for later battery changes. Every call answers with
 * the field values as JSON. Destroy and reset unregister the receiver, so the next call registers
 * a new one.
 */
package com.garbetor.cordova.plugins.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatteryListener extends CordovaPlugin {
	
	private static final String LOG_TAG = "BatteryManager";
	
	private int batteryLevel;
	private boolean isPlugged;
	
    BroadcastReceiver receiver = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        if (action.equals("getBatteryInfo")) {
        	
          IntentFilter filter = new IntentFilter();
          filter.addAction(Intent.ACTION_BATTERY_CHANGED);        
          // Only the first call after registration, destroy or reset sets up the receiver; later
          // calls just report the cached fields.
          if (receiver == null) {
            getBatteryInfoOnce();
            receiver = new BroadcastReceiver() {
              @Override
              public void onReceive(Context context, Intent intent) {
                populateBatteryInfo(intent);
              }
            };
            cordova.getActivity().registerReceiver(receiver, filter);     
          }
          callbackContext.success(getBatteryInfoJSON());
        } else {
          return false;
        }
        
        return true;
    }

    @Override
    public void onDestroy() {
      removeBatteryListener();
    }

    @Override
    public void onReset() {
      removeBatteryListener();
    }

    private void removeBatteryListener() {
      if (receiver != null) {
        try {
          cordova.getActivity().unregisterReceiver(receiver);
          // The field is cleared only after a successful unregister, so if it throws, the field
          // stays set and execute will not register a second receiver.
          receiver = null;
        } catch (Exception e) {
          Log.e(LOG_TAG, "Error unregistering battery receiver: " + e.getMessage(), e);
        }
      }
    }

    private void getBatteryInfoOnce() {
	  IntentFilter filter = new IntentFilter();
	  filter.addAction(Intent.ACTION_BATTERY_CHANGED);	  
	  // A null receiver registers nothing and just returns the current sticky battery intent.
	  Intent intent = cordova.getActivity().registerReceiver(null, filter);
	  populateBatteryInfo(intent);
	}
    
    private void populateBatteryInfo(Intent intent) {
      // Any positive plug type means the device is plugged in
 	  int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	  // The default of -1 and the value 0 (running on battery) both give false.
	  this.isPlugged = chargePlug > 0;
      // Capture battery level
	  this.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

    private JSONObject getBatteryInfoJSON() {
	  JSONObject obj = new JSONObject();
	  try {
	    obj.put("batteryLevel", this.batteryLevel);
	    obj.put("isPlugged", this.isPlugged);
	  } catch (JSONException e) {
	    Log.e(LOG_TAG, e.getMessage(), e);
	  } 
	  return obj;
	}    
}
