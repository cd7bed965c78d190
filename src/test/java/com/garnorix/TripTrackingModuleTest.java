/*
 * Checks TripTrackingModule as createModule builds it from the app's packages: its name, what
 * startTracking saves, starts and requests, and how checkForLocation answers. Permissions, started
 * intents and dialogs are read back from Robolectric's shadows.
 */
package com.garnorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TripTrackingModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A started activity, which createModule makes the module's current activity, so it receives
     * the module's prompts.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void appPackagesCreateTheModule() throws Exception {
        assertEquals("TripTrackingModule", TrackingExample.createModule(activity).getName());
    }

    @Test
    public void startTrackingSavesCredentialsStartsServiceAndAsks() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingExample.createModule(activity).startTracking("tok", "http://127.0.0.1:1/track");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both credentials land in the default shared preferences under these keys.
        assertEquals("tok", prefs.getString("TRAESER_ACCESS_TOKEN", null));
        assertEquals("http://127.0.0.1:1/track", prefs.getString("TRAESER_HOST_URL", null));
        assertEquals(NewTrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(activity).getNextStartedActivity(); // the latest: the permission request below
        // The battery-optimization request was started before the permission request, so it comes
        // out second.
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The data URI names the app's own package.
        assertEquals("package:com.garnorix", battery.getDataString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code that the module uses for background location.
        assertEquals(141, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void checkForLocationAnswersGpsStateAndPromptsWhenOff() throws Exception {
        TripTrackingModule module = TrackingExample.createModule(activity);
        // checkForLocation is private, so reflection calls it with a Callback that records each
        // first argument.
        Method checkForLocation = TripTrackingModule.class.getDeclaredMethod("checkForLocation", Callback.class);
        checkForLocation.setAccessible(true);
        List<Object> answers = new ArrayList<>();
        Callback callback = args -> answers.add(args[0]);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        checkForLocation.invoke(module, callback);
        // With GPS on, no dialog is shown.
        assertEquals(0, ShadowAlertDialog.getShownDialogs().size());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        checkForLocation.invoke(module, callback);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // One answer per call, in order: true with GPS on, false with GPS off while the dialog
        // prompts.
        assertEquals(List.of(true, false), answers);
    }
}
