/*
 * Runs as an Android started service that records location fixes into a CSV text buffer and
 * periodically posts that buffer as JSON to a configured host with an access token. onStartCommand
 * loads the token and URL, registers a fused-location callback and schedules BackgroundUpdateTask
 * every 15 seconds; each tick asks for the last known location, then posts sendDataToServer to the
 * service's handler. The buffer, the isSending flag and the static token, URL and timestamps are
 * touched by the location callback, the timer thread, the OkHttp callback thread and the watchdog
 * receiver, so changes go through code synchronized on the service instance. A one-shot alarm
 * drives WatchdogBroadcastReceiver, which re-arms itself after recent sends or otherwise starts or
 * restarts the service.
 */
package com.garnorix;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NewTrackingService extends Service{

    private static final String TAG = "NewTrackingService";
    /**
     * Formats the time written into each CSV row; onCreate picks the pattern by API level.
     */
    private SimpleDateFormat ft = null;
    /**
     * Static and shared with TripTrackingModule and the watchdog receiver; null means tracking is
     * over: sendDataToServer then shuts the service down and the receiver ignores alarms.
     */
    public static String ACCESS_TOKEN;
    private static String HOST_URL;
    /**
     * 1000 * 60 * 22 = 1,320,000 ms between arming the watchdog alarm and its firing.
     */
    private static final long  WATCHDOG_INTERVAL = (1000 * 60) * 22; //22 min
    /**
     * Passed to the LocationRequest as the desired interval; init also uses it times three, 9000
     * ms, as the batching wait.
     */
    private static final int LOCATION_UPDATE_INTERVAL = 3000;
    private static final int FASTEST_UPDATE_INTERVAL = 1000;
    /**
     * Period of BackgroundUpdateTask, 15000 ms, which bounds how often a send is attempted.
     */
    private static final int BACKGROUND_UPDATE_INTERVAL = 15 * 1000;
    private static final int MINIMUM_DISPLACEMENT = 5; // Meters
    private static final String PREF_ACCESS_TOKEN_NAME = "TRAESER_ACCESS_TOKEN";
    private static final String PREF_HOST_URL_NAME = "TRAESER_HOST_URL";
    /**
     * Holds rows of the form lat,lon,"time" each ending in a newline; it starts as a lone newline,
     * and sendDataToServer trims it first, so a buffer holding only newlines counts as empty.
     */
    private String csvForServer = "\n";
    /**
     * Set while a post is in flight so a later tick does not send the same rows twice; both OkHttp
     * callbacks clear it.
     */
    private boolean isSending = false;
    /**
     * Time in ms of the last recorded row, used by locationChanged to keep at most one row per
     * second.
     */
    private static long lastPollTime;
    /**
     * Time of the last send attempt, read by the watchdog receiver to judge whether the service is
     * still active.
     */
    private static long lastAccessedTime;
    ////////////
    private Timer timer;
    /**
     * Non-null once scheduled; startBackgroundThread checks it so repeated start commands add no
     * second task.
     */
    private BackgroundUpdateTask task;
    /**
     * Created with no looper argument, so it posts to the thread that created the service; sends
     * from the timer thread are handed to it.
     */
    private Handler mHandler = new Handler();
    /**
     * Time of the last error marker appended to the buffer, limiting markers to one per minute.
     */
    private long connectivityLostMessageOn = 0;
    ///////////

    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient settingsClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;

    @Override
    public void onCreate() {
        timer = new Timer();
        // SDK_INT above M means API 24 or later, where the XXX offset pattern (for example +02:00)
        // is available; older levels use Z (for example +0200).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M ) {
            ft = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS XXX"); // This is for API 24 and up
        }
        else {
            ft = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS Z");
        }
        init();
    }

    /**
     * Builds the fused-location client, the high-accuracy request and the settings request;
     * startLocationUpdates removes and replaces the callback built here before any registration.
     */
    private void init() {
        try {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            settingsClient = LocationServices.getSettingsClient(this);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    Location currentLocation = locationResult.getLastLocation();
                }
            };
            locationRequest = new LocationRequest();
            locationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // A max wait of 9000 ms lets the provider deliver up to about three batched fixes in
            // one callback.
            locationRequest.setMaxWaitTime(LOCATION_UPDATE_INTERVAL * 3);
            locationRequest.setSmallestDisplacement(MINIMUM_DISPLACEMENT);
            locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            locationSettingsRequest = builder.build();
        }catch (Exception exception){
            // Errors are only logged, so later calls may find these fields still null.
            Log.w("Init Error", exception.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Preferences are read only when the static copy is null, so values already set by
            // saveAccessToken in this process take precedence; getAccessToken returns an empty
            // string, not null, when nothing was ever saved.
            if(ACCESS_TOKEN == null){
                ACCESS_TOKEN = getAccessToken(getApplicationContext());
            }
            
            if(HOST_URL == null){
                HOST_URL = getHostUrl(getApplicationContext());
            }

            // getApplication() is not an Activity, so here the providers are checked and errors
            // toasted but the dialog branch is skipped.
            checkIfLocationIsEnabled(getApplication());

            // 150 * 1000 = 150000 ms after the epoch, far in the past, so until a send stamps a
            // real time the watchdog treats the service as idle.
            lastAccessedTime = 150*1000;
            // A SecurityException from a missing permission propagates to the catch below, which
            // returns START_NOT_STICKY.
            startLocationUpdates();
            startBackgroundThread();
            // START_STICKY asks the system to recreate the service after it is killed.
            return START_STICKY;
        }catch (Exception exception){
            showToastMessage(exception.getMessage());
            Log.w("Start Error", exception.getMessage());
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks before the final flush below, so no tick races with it.
        timer.cancel();
        showToastMessage("Tracking stopped");
        try {
            // One last asynchronous send of buffered rows; if the token is already null this takes
            // the shutdown branch and posts nothing.
            sendDataToServer();
        }catch (Exception exception){
            showToastMessage(exception.getMessage());
            Log.w("OnStop: ", exception.getMessage());
        }
        // Also cancels the watchdog alarm, so a destroyed service is not restarted by it.
        stopLocationUpdates();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    private void startLocationUpdates() {
        // Removing the old callback first keeps repeated start commands from registering duplicate
        // listeners.
        mFusedLocationClient.removeLocationUpdates(locationCallback);
        locationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if(locationResult != null)
                    locationChanged(locationResult.getLastLocation());
            }
        };
        // In onStartCommand this is the main looper, so location callbacks run on the main thread.
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

    }

    private void startBackgroundThread() {
        try {
            // Without a token or URL nothing is scheduled and no alarm is armed.
            if (ACCESS_TOKEN == null || HOST_URL == null) {
                return;
            }
            if(task != null){
                return;
            }
            task = new BackgroundUpdateTask();
            // setup timer
            timer.scheduleAtFixedRate(task, 100, BACKGROUND_UPDATE_INTERVAL);
            // Arms the one-shot alarm 22 minutes ahead; the receiver re-arms it only when a send
            // happened within the last 30 seconds.
            setServiceWatchdogTimer(this, true);
        }catch (Exception exception){
            showToastMessage("startBackgroundThread: " + exception.getMessage());
            Log.w("Start Background: ", exception.getMessage());
        }
    }


    /**
     * Runs on the timer thread; it stops the service when neither fine nor coarse location is
     * granted, otherwise requests the last known fix and forwards a non-null one to
     * locationChanged.
     */
    private void getLocation() {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.w("Missing Permission","No Location Permission");
                showToastMessage("Please grant location permossion to Traeser. Tracking Stopped");
                stopSelf();
                return;
            }
            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        locationChanged(location);
                    }
                }
            });
        } catch (Exception exception) {
            showToastMessage("getLocation: " + exception.getMessage());
            Log.w("Get Location", exception.getMessage());
        }
    }

    /**
     * Synchronized on the service, the same lock used by sendDataToServer and its response
     * handler, so appends never interleave with the buffer being trimmed or cut.
     */
    public synchronized void  locationChanged (Location location) {
        if(location == null)
            return;
        try{
            long timestamp = new Date().getTime();
            // Example: a fix 500 ms after the last recorded one is dropped, one 1200 ms after is
            // kept; the row carries the device time of recording, not the fix time.
            if (timestamp - lastPollTime > 1000) { // Record at most once per second
                // Locale.ENGLISH keeps a dot as decimal separator so the comma stays a field
                // separator; %f writes six decimals, e.g. 48.100000,11.500000.
                csvForServer += String.format(Locale.ENGLISH, "%f,%f,\"%s\"\n", location.getLatitude(), location.getLongitude(), ft.format(new Date(timestamp)));
                lastPollTime = timestamp;
            }
        }catch(Exception exception){
            showToastMessage("locationChanged: " + exception.getMessage());
            Log.w("LocationChanged", exception.getMessage());
        }
    }



    /**
     * Each provider is checked in its own try so a failure of one still lets the other be read;
     * the dialog appears only when both are off and the context is an Activity.
     */
    private void checkIfLocationIsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception exception) {
            showToastMessage(exception.getMessage());
            Log.w("LocationCheck", exception.getMessage());
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception exception) {
            showToastMessage(exception.getMessage());
            Log.w("Nectwork Check", exception.getMessage());
        }
        try {
            if (!gps_enabled && !network_enabled) {
                if(context instanceof Activity) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Your GPS is not enabled. GPS must be enabled for tracking");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(gpsOptionsIntent);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            }
        } catch (Exception exception) {
            showToastMessage("checkIfLocationIsEnabled: " + exception.getMessage());
            Log.w("GPS ALert", exception.getMessage());
        }
    }

    /**
     * Cancels the timer and the watchdog alarm before removing the location callback; called from
     * onDestroy, from sendDataToServer when the token is null, and when the server rejects the
     * token.
     */
    private void stopLocationUpdates() {
        try {
            timer.cancel();
            setServiceWatchdogTimer(this, false);
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        } catch (SecurityException e) {
            Log.w("stopLocationUpdates ",e.getMessage());
        } catch (Exception e) {
            Log.w("stopLocationUpdates ",e.getMessage());
        }
    }

    /**
     * Runs on the Timer thread: fetches a fix there, then hands the send to mHandler.
     */
    private class BackgroundUpdateTask extends TimerTask {

        @Override
        public void run() {
            getLocation();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(ACCESS_TOKEN == null){
                        // cancel() only stops future timer runs; sendDataToServer still runs and,
                        // seeing the null token, stops the service.
                        cancel();
                    }
                    sendDataToServer();
                }
            });
        }
    }
    

    /**
     * Snapshots the trimmed buffer, posts it asynchronously, and on success removes only that
     * snapshot's length from the front of the buffer; rows added while the request is in flight
     * stay for the next send.
     */
    private synchronized void sendDataToServer(){
        if(ACCESS_TOKEN == null){
            try{
                stopLocationUpdates();
                stopForeground(true);
                stopSelf();
            }catch(Exception exception) {}
            return;
        }

        if(isSending){
            // While a post is in flight the tick is skipped and rows keep accumulating for the
            // next one.
            return;
        }

        // Stamped before the empty check, so the watchdog sees activity even when there is nothing
        // to send.
        lastAccessedTime = new Date().getTime();
        csvForServer = csvForServer.trim();

        if(csvForServer.isEmpty()){
            return;
        }
        csvForServer += "\n";
        // Example: a 60-character snapshot is sent while 30 more characters arrive; on success the
        // buffer becomes its last 30 characters.
        String currCSV = csvForServer;

        try {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("string_param", csvForServer);
            } catch (JSONException e) {
                showToastMessage("Error Converting JSON: " + e.getMessage());
                csvForServer = "\n";
                return;
            }
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            // A new client per send, with a 30 s connect and a 90 s write timeout.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(90, TimeUnit.SECONDS).build();
            Request request = new Request.Builder()
                    .addHeader("Authorization", ACCESS_TOKEN)
                    .url(HOST_URL)
                    .post(body)
                    .build();
            isSending = true;
            // enqueue returns at once; the callbacks run on an OkHttp thread and take the service
            // lock before touching shared state.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    synchronized (NewTrackingService.this) {
                        // On a network failure the buffer is left intact, so its rows are retried
                        // on the next tick.
                        isSending = false;
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                    synchronized (NewTrackingService.this) {
                        isSending = false;
                        // header() returns the given default "" when ErrorDet is absent; any of
                        // the three values clears the token and URL and stops tracking.
                        if (response.header("ErrorDet", "").equals("NotTracked") || 
                            response.header("ErrorDet", "").equals("missing_token") || 
                            response.header("ErrorDet", "").equals("verification_failed")) {
                            ACCESS_TOKEN = null;
                            HOST_URL = null;
                            stopLocationUpdates();
                            stopForeground(true);
                            stopSelf();
                            return;
                        }
                        else
                        if (response.isSuccessful()){
                            if(csvForServer.length() > currCSV.length()) {
                                csvForServer = csvForServer.substring(currCSV.length());
                            }
                            else {
                                csvForServer = "\n";
                            }

                        }
                        else {
                            long timestamp = new Date().getTime();
                            // Markers are appended at most once per 60000 ms; a 404 gets the
                            // connection-lost text, other error codes the other text, and both
                            // travel to the server with the next batch.
                            if(timestamp - connectivityLostMessageOn > (1000*60)) {
                                connectivityLostMessageOn = timestamp;
                                if(response.code() == 404) {
                                    csvForServer += "\nConnection Lost " + new Date().toString() + "\n";
                                }
                                else {
                                    csvForServer += "\nInternet Erros " + new Date().toString() + "\n";
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception exception) {
            // Clears the flag when building or enqueuing the request throws, so later ticks can
            // send again.
            isSending = false;
            showToastMessage(exception.getMessage());
        }
    }

    /**
     * Arms or cancels the watchdog alarm; the same component, action and request code 0 identify
     * one PendingIntent, so cancel removes the alarm that set scheduled and FLAG_UPDATE_CURRENT
     * reuses it.
     */
    protected static void setServiceWatchdogTimer(Context context, boolean wantToSet) {

        try {
            Intent intent = new Intent(context, WatchdogBroadcastReceiver.class);
            intent.setAction(ACTION_WATCHDOG_OF_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (wantToSet) {
                long watchDogTime = System.currentTimeMillis() + WATCHDOG_INTERVAL ;
                // Below API 23 a plain RTC_WAKEUP alarm is used; from 23 setAndAllowWhileIdle lets
                // it fire during Doze idle.
                if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M )
                {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, watchDogTime, pendingIntent);
                }
                else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, watchDogTime, pendingIntent);
                }
            } else {
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }
            }
        } catch (Exception exception) {
            Toast.makeText(context, "setServiceWatchdogTimer: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
            Log.w("Setting Watchdog: ", exception.getMessage());
        }
    }

    // Stores the access token and host URL in memory and in the default preferences
    public static void saveAccessToken(String accessToken, String hostUrl, Context context) {
        // The static fields are set before the preference write, so a running service sees the new
        // values even if that write fails; apply() writes asynchronously.
        ACCESS_TOKEN = accessToken;
        HOST_URL = hostUrl;
        try {
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context)
                    .edit();
            prefsEditor.putString(PREF_ACCESS_TOKEN_NAME, accessToken);
            prefsEditor.putString(PREF_HOST_URL_NAME, hostUrl);
            prefsEditor.apply();
        }catch (Exception exception){
            Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
            Log.w("Saving Token: ", exception.getMessage());
        }
    }

    /**
     * Returns an empty string when nothing was saved, and null only when reading preferences
     * throws.
     */
    public static String getAccessToken(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(PREF_ACCESS_TOKEN_NAME, "");
        } catch (Exception exception){
            Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
            Log.w("Getting Token: ", exception.getMessage());
        }
        return null;
    }

    /**
     * Returns an empty string when nothing was saved, and null only when reading preferences
     * throws.
     */
    public static String getHostUrl(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(PREF_HOST_URL_NAME, "");
        } catch (Exception exception){
            Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
            Log.w("Getting HostURL: ", exception.getMessage());
        }
        return null;
    }

    /**
     * Action set on the watchdog intent, shared by arming and cancelling the alarm.
     */
    public final static String ACTION_WATCHDOG_OF_SERVICE = "ACTION_WATCHDOG_OF_SERVICE";


    /**
     * When the process was killed, the static token is null in the new process, so the receiver
     * returns and does not re-arm the alarm.
     */
    public static class WatchdogBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ACCESS_TOKEN == null)
                return;

            // A send within the last 30000 ms means the service is active, so only the alarm is
            // re-armed for another 22 minutes.
            if((new Date().getTime())-lastAccessedTime < 30*1000){
                setServiceWatchdogTimer(context, true);
            }
            else if (!isTrackingServiceRunning(context, NewTrackingService.class)) {
                context.startService(new Intent(context, NewTrackingService.class));
            }
            else {
                // The service is listed as running but has not sent recently, so it is stopped and
                // started again to rebuild its timer and location updates.
                Intent newIntent = new Intent(context, NewTrackingService.class);
                context.stopService(new Intent(context, NewTrackingService.class));
                context.startService(newIntent);
            }
        }

        /**
         * Scans running services for one whose class name equals the given class.
         */
        private boolean isTrackingServiceRunning(Context context, Class<?> serviceClass) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Posts to the main looper so it can be called from timer and OkHttp threads.
     */
    private void showToastMessage(String message){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
