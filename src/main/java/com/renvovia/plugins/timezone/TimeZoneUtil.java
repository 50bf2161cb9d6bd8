/*
 * Exposes time-zone operations to Cordova: listing all zones sorted by offset, describing the
 * current zone, setting the zone through AlarmManager, opening the system date settings and
 * answering when the user returns, reading the automatic-zone setting, and restarting the app.
 * Display names come from getTimeZone, which formats the GMT offset at an instant the caller
 * passes, so daylight saving at that moment is reflected. A "TIMEZONE_SET" flag in
 * SharedPreferences records whether the last setTimeZone applied the zone; getOptions reports it
 * once and clears it.
 */
package com.renvovia.plugins.timezone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimeZoneUtil extends CordovaPlugin {

  /**
   * Request code shared by startActivityForResult and onActivityResult to recognise the
   * date-settings return.
   */
  private static final int SYS_CHOOSE_TZ_OP = 34;

  private static final String ACTION_GET_OPTIONS = "getOptions";
  private static final String ACTION_GET_TIME_ZONES = "getTimeZones";
  private static final String ACTION_SYS_CHOOSE_TIME_ZONE = "sysChooseTimeZone";
  private static final String ACTION_SET_TIME_ZONE = "setTimeZone";
  private static final String ACTION_GET_CURRENT_TIME_ZONE = "getCurrentTimeZone";
  private static final String ACTION_RESTART_APPLICATION = "restartApplication";
  private static final String ACTION_GET_AUTOMATIC_TIMEZONE = "getAutomaticTimezone";

  /**
   * These two fields carry the sysChooseTimeZone request over to onActivityResult, and a second
   * request before the first returns overwrites them.
   */
  private long callBackTimeZoneTime;
  private CallbackContext callbackContext;
  /**
   * Static and filled by initialize, so execute depends on initialize having run first.
   */
  private static SharedPreferences options;
  protected Context context;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    context = cordova.getActivity().getApplicationContext();
    options = context.getSharedPreferences("LogPad", Context.MODE_PRIVATE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The result code is ignored: whatever the user did in settings, the reply describes the zone
    // in effect now.
    if (requestCode == TimeZoneUtil.SYS_CHOOSE_TZ_OP) {
      PluginResult r = new PluginResult(PluginResult.Status.OK, getCurrentTZInfo(this.callBackTimeZoneTime));
      this.callbackContext.sendPluginResult(r);
      // Cleared so the kept-open callback is answered just once.
      this.callbackContext = null;
    }
  }

  private JSONObject getCurrentTZInfo(long time) {
    Calendar c = Calendar.getInstance();
    TimeZone tz = c.getTimeZone();
    String displayName = getTimeZone(tz, time);
    String id = tz.getID();
    JSONObject obj = new JSONObject();
    try {
      obj.put("displayName", displayName);
      obj.put("id", id);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return obj;
  }

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    boolean actionValid = false;
    try {
      if (action.equals(ACTION_SYS_CHOOSE_TIME_ZONE)) {
        long theDayInMillis = Long.parseLong(args.getString(0));

        this.callbackContext = callbackContext;
        this.callBackTimeZoneTime = theDayInMillis;

        final Intent settingsIntent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
        cordova.startActivityForResult(this, settingsIntent, SYS_CHOOSE_TZ_OP);

        // NO_RESULT with keepCallback leaves the JavaScript callback open until onActivityResult
        // sends the real answer.
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        this.callbackContext.sendPluginResult(r);
      } else if (action.equals(ACTION_SET_TIME_ZONE)) {
        // set the timezone with given timezone id and notify
        TimeZone timeZone = TimeZone.getTimeZone(args.getString(0));
        if (cordova.hasPermission("android.permission.SET_TIME_ZONE")) {
          ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTimeZone(timeZone.getID());
          options.edit().putBoolean("TIMEZONE_SET", true).apply();
        } else {
          options.edit().putBoolean("TIMEZONE_SET", false).apply();
        }
        callbackContext.success();
      } else if (action.equals(ACTION_GET_CURRENT_TIME_ZONE)) {
        long theDayInMillis = Long.parseLong(args.getString(0));
        callbackContext.success(getCurrentTZInfo(theDayInMillis));
      } else if (action.equals(ACTION_GET_TIME_ZONES)) {
        final long time = Long.parseLong(args.getString(0));

        List<TimeZone> timeZones = new ArrayList<TimeZone>();
        String[] ids = TimeZone.getAvailableIDs();
        for (String id : ids) {
          timeZones.add(TimeZone.getTimeZone(id));
        }
        Collections.sort(timeZones, new Comparator<TimeZone>() {
          @Override
          public int compare(TimeZone lhs, TimeZone rhs) {
            // Offsets are in milliseconds and stay within about ±14 hours (±50,400,000), so the
            // difference fits in an int. Collections.sort is stable, so zones with equal offsets
            // keep their getAvailableIDs order.
            return lhs.getOffset(time) - rhs.getOffset(time);
          }
        });

        JSONArray a = new JSONArray();
        for (TimeZone tz : timeZones) {
          String displayName = getTimeZone(tz, time);
          String id = tz.getID();
          JSONObject obj = new JSONObject();
          try {
            obj.put("displayName", displayName);
            obj.put("id", id);
            obj.put("offset", tz.getOffset(time));
          } catch (JSONException e) {
            e.printStackTrace();
          }

          a.put(obj);
        }
        callbackContext.success(a);
      } else if (action.equals(ACTION_RESTART_APPLICATION)) {
        // The restart runs only on KitKat and earlier; newer versions just get success with no
        // restart.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
          context = cordova.getActivity().getApplicationContext();
          String packageName = context.getPackageName();
          Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
              Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
              Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          // Success is sent before the process is killed, because no reply can be sent afterward.
          callbackContext.success();
          AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
          PendingIntent pi = PendingIntent.getActivity(context, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
          // The alarm relaunches the app one second later; FLAG_CANCEL_CURRENT replaces any
          // earlier pending intent with the same request code.
          am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pi);
          Process.killProcess(Process.myPid());
          return actionValid;
        } else {
          callbackContext.success();
        }
      } else if (action.equals(ACTION_GET_AUTOMATIC_TIMEZONE)) {
        // Sends 1 when automatic zone is on and 0 when off; a missing setting throws
        // SettingNotFoundException, which becomes an error reply.
        int autoTimeZone = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
        callbackContext.success(autoTimeZone);
      } else if (action.equals(ACTION_GET_OPTIONS)) {
        PluginResult r = new PluginResult(PluginResult.Status.OK,
            options.getBoolean("TIMEZONE_SET", false));
        // Read-then-clear: the stored flag is reported once, and commit writes the false value
        // synchronously before the reply.
        options.edit().putBoolean("TIMEZONE_SET", false).commit();
        callbackContext.sendPluginResult(r);
      } else {
        callbackContext.error("No such action defined");
        return actionValid;
      }
      actionValid = true;
    } catch (Exception e) {
      callbackContext.error(e.getMessage());
      Log.e("TimezoneUtil::execute", "Unknown exception", e);
    }

    return actionValid;
  }

  /**
   * Utility function used for getting a GMT based timezone description
   * 
   * @param tz the timezone to describe
   * @param theDayInMillis the moment at which the offset is taken
   * @return the offset from GMT followed by the timezone id
   */
  private static String getTimeZone(TimeZone tz, long theDayInMillis) {
    // toHours truncates toward zero. For example, -19,800,000 ms gives hours -5 and minutes |-330
    // - (-300)| = 30, so "(GMT-05:30)". An offset of +5:45 gives 5 and 345 - 300 = 45. Any offset
    // smaller than one hour in size gives hours 0 and takes the plain "(GMT)" form.
    long hours = TimeUnit.MILLISECONDS.toHours(tz.getOffset(theDayInMillis));
    long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(tz.getOffset(theDayInMillis)) -
        TimeUnit.HOURS.toMinutes(hours));

    // Width 3 in %03d counts the minus sign, so -5 prints as "-05".
    return hours > 0 ? String.format("(GMT+%02d:%02d) %s", hours, minutes, tz.getID())
        : hours < 0 ? String.format("(GMT%03d:%02d) %s", hours, minutes, tz.getID())
            : String.format("(GMT) %s", tz.getID());
  }

}
