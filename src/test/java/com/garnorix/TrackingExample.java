/*
 * Plays the JavaScript side and the device in one Robolectric run: createModule finds
 * TripTrackingModule through the app's packages, simulateFix feeds LocationManager, and
 * runMainLooper lets real time pass. The run test starts tracking with the token and URL from
 * system properties, builds the service from the intent that startTracking sent, feeds each fix,
 * and waits past the first tick. It then stops tracking and destroys the service.
 * NewTrackingServiceTest and TripTrackingModuleTest reuse these helpers.
 */
package com.garnorix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start here: does what JavaScript and the device do for the app, no more. Run as
 * mvn -q test -Dtest=TrackingExample -Durl=http://127.0.0.1:PORT/track -Dtoken=TOKEN -Dfixes="lat,lon lat,lon"
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {

    /** TripTrackingModule as the app's own ReactNativeHost packages create it, JavaScript's way in. */
    static TripTrackingModule createModule(Activity currentActivity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BridgeReactContext context = new BridgeReactContext(app);
        // Resuming the host makes the activity the context's current one, so activities the module
        // starts, such as the permission request, go through it.
        context.onHostResume(currentActivity);
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // getPackages is protected, so reflection calls it on the host the app itself returns.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (Object reactPackage : (List<?>) getPackages.invoke(host)) {
            if (reactPackage instanceof BaseReactPackage) {
                continue; // React Native's own modules, which it creates one by one by name
            }
            for (NativeModule module : ((ReactPackage) reactPackage).createNativeModules(context)) {
                // Matched by getName, the name JavaScript uses for the module.
                if (module.getName().equals("TripTrackingModule")) {
                    return (TripTrackingModule) module;
                }
            }
        }
        throw new AssertionError("no TripTrackingModule");
    }

    /** Hands Android's LocationManager a GPS fix taken at the given time, as the device does. */
    static void simulateFix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        // Elapsed realtime comes from the same milliseconds, 4000 ms becoming 4,000,000,000 ns, so
        // both clocks of the fix agree.
        location.setElapsedRealtimeNanos(time * 1000000L);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Robolectric hands the fix to registered listeners and keeps it as the provider's last
        // known location.
        shadowOf(locationManager).simulateLocation(location);
    }

    /** Runs the main looper in real time, as a device does, for the given milliseconds. */
    static void runMainLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Zero or negative millis returns at once; otherwise the looper is idled every 50 ms.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TripTrackingModule module = createModule(activity);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        module.startTracking(System.getProperty("token"), System.getProperty("url"));
        // startTracking only asks for the service; the service is built here from the intent it
        // sent.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<NewTrackingService> service =
                Robolectric.buildService(NewTrackingService.class, start).create().startCommand(0, 1);
        System.out.println("started: " + start.getComponent().getClassName());

        long startedAt = System.currentTimeMillis();
        long time = startedAt;
        // fixes holds space-separated lat,lon pairs; each fix is timed 4 seconds after the last
        // and gets 1.1 seconds of real running.
        for (String fix : System.getProperty("fixes").trim().split("\\s+")) {
            String[] latLon = fix.split(",");
            simulateFix(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]), time += 4000);
            System.out.println("fix: " + fix);
            runMainLooper(1100);
        }
        // Runs until 17 seconds after the start, past the 15-second tick; if three fixes took 3.3
        // seconds, this runs about 13.7 more.
        runMainLooper(startedAt + 17000 - System.currentTimeMillis());

        // Read before stopTracking, which clears the token, so it tells whether the server had
        // already ended tracking.
        boolean stillTracking = NewTrackingService.ACCESS_TOKEN != null;
        module.stopTracking();
        // Robolectric records the stop without running it, so the service is destroyed here.
        service.withIntent(shadowOf(app).getNextStoppedService()).destroy();
        System.out.println("stopped; tracking was " + (stillTracking ? "still on" : "ended by the server"));
    }
}
