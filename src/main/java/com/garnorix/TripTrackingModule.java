/*
 * Exposes tracking controls to React Native JavaScript under the name TripTrackingModule.
 * startTracking prompts about battery optimization, stores the token and host URL through
 * NewTrackingService.saveAccessToken, starts that service and, on Android 10 and above, requests
 * background location when only fine location is granted. stopTracking clears the service's shared
 * static token before stopping it, and checkForLocation reports GPS state to a JavaScript
 * callback, offering location settings when it is off.
 */
package com.garnorix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class TripTrackingModule extends ReactContextBaseJavaModule {

    public TripTrackingModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // The name under which JavaScript finds this module among the native modules.
        return "TripTrackingModule";
    }

    @ReactMethod
    public void startTracking(String accessToken, String hostUrl) {
        final Context context = getReactApplicationContext();
        
        Log.w("Tracking Module", "Calling Tracking");

        // Runs before the service is started, so the battery prompt appears as tracking begins.
        checkBatterySaver(context);

        // Saving first sets the static token and URL, so the service's onStartCommand finds them
        // non-null and does not re-read preferences.
        NewTrackingService.saveAccessToken(accessToken, hostUrl, context);
        context.startService(new Intent(context, NewTrackingService.class));

        // From API 29 background location is a separate permission; it is requested only when fine
        // location is already granted and background is not, with request code 141 returned to the
        // current activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getReactApplicationContext().getCurrentActivity(),
            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 141);
        }
    }

    @ReactMethod
    public void stopTracking() {
        // With the token null, the final send in the service's onDestroy takes the shutdown branch
        // instead of posting, and the watchdog receiver ignores later alarms.
        NewTrackingService.ACCESS_TOKEN = null;
        // stop service
        Intent serviceIntent = new Intent(getReactApplicationContext(), NewTrackingService.class);
        getReactApplicationContext().stopService(serviceIntent);
    }

    /**
     * Invokes the callback with true when the GPS provider is enabled; otherwise shows a dialog
     * offering location settings and invokes false immediately, without waiting for the user's
     * choice.
     */
    @ReactMethod
    private void checkForLocation(Callback callback){
        final Context context = getCurrentActivity();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(gps_enabled){
                callback.invoke(true);
                return;
            }
        } catch (Exception ex) {}

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Please make sure to enable the app's GPS");
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent gpsOptionsIntent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(gpsOptionsIntent);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
        callback.invoke(false);
    }

    private void checkGPSPermissions() {
    }

    /**
     * On API 23 and above, only an app not yet exempt from battery optimizations is sent to the
     * system request screen for its package; below 23, a missing handler for the intent shows a
     * reminder dialog once, tracked by the hasShownIgnoreBatteryReminder preference.
     */
    private void checkBatterySaver(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
        // Read before any branch, so the flag written in the catch below applies from the next
        // call on.
        Boolean hasShownReminder = p.getBoolean("hasShownIgnoreBatteryReminder", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            Intent intent = new Intent();
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            } else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                Activity currentActivity = getCurrentActivity();
                currentActivity.startActivity(intent);
            }
        }
        else{
            try{
                Intent intent = new Intent();
                intent.setData(Uri.parse("package:" + packageName));
                Activity currentActivity = getCurrentActivity();
                currentActivity.startActivity(intent);
            }
            catch(ActivityNotFoundException exception){
                if(!hasShownReminder) {
                    showBatterySaverAlert(getCurrentActivity());
                    p.edit().putBoolean("hasShownIgnoreBatteryReminder", true).apply();
                }
            }
        }
    }

    /**
     * Shows a reminder dialog whose only button just dismisses it.
     */
    private void showBatterySaverAlert(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Reminder");
        builder.setMessage("Traeser needs to constantly be running in the background. Please make sure to give it background prority in your phone's settings");
        builder.setPositiveButton("Okay",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        builder.show();
    }
}
