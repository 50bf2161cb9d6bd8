/*
 * Brings the app's own launcher activity to the front from any Context, reusing its existing task.
 */
package de.garderel.cordova.plugin.localnotification;

import android.content.Context;
import android.content.Intent;

/**
 * This class provides utility methods for launching the application.
 */
public final class LaunchUtils {
    public static void launchApp(Context context) {
        String packageName = context.getPackageName();
        // Requires the package to declare a launcher activity; otherwise this returns null and the
        // next line throws.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // NEW_TASK lets a non-Activity Context, such as a receiver, start the activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launchIntent);
    }
}
