/*
 * Drives NewTrackingService under Robolectric against a local MockWebServer, checking what it
 * posts and when it stops. Each test feeds GPS fixes through TrackingExample.simulateFix, starts
 * the service, and reads each post's string_param, the rows text. The service's statics
 * ACCESS_TOKEN, HOST_URL and lastPollTime are set by reflection: with lastPollTime at 0 the next
 * fix becomes a row, and Long.MAX_VALUE keeps more rows from being added. The 15-second timer is
 * never waited for: tick runs its TimerTask at once, and the main looper is idled by hand so that
 * work posted there runs.
 */
package com.garnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NewTrackingServiceTest {
    /**
     * One posted row: the first fix's coordinates with six decimals, a quoted non-empty field and
     * a newline; the dots match any character.
     */
    private static final String ROW = "52.520000,13.405000,\"[^\"]+\"\n";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private ServiceController<NewTrackingService> service;
    private String url;
    /**
     * Fix time in milliseconds; fix adds 4000 before each use, so each fix is 4 seconds after the
     * one before.
     */
    private long time = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; the URL saved below points the service at this server.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        url = server.url("/track").toString();
        NewTrackingService.saveAccessToken("tok", url, app);
        // lastPollTime is static, so each test resets it to 0.
        ReflectionHelpers.setStaticField(NewTrackingService.class, "lastPollTime", 0L);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION); // either one is enough
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        server.shutdown();
    }

    private void fix(double lat, double lon) {
        TrackingExample.simulateFix(lat, lon, time += 4000);
        // Idling the main looper runs whatever the fix posted there before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix known before the start, then the service started; its first tick posts that fix. */
    private NewTrackingService start() {
        fix(52.52, 13.405);
        // Kept in the field so that tearDown destroys it.
        service = Robolectric.buildService(NewTrackingService.class).create().startCommand(0, 1);
        return service.get();
    }

    private String awaitPost(MockResponse response) throws Exception {
        // Enqueued before waiting, so the server answers the service's next request with it.
        server.enqueue(response);
        RecordedRequest request = null;
        // Up to 100 rounds of 50 ms, about 5 seconds; the looper is idled each round so that work
        // posted by the service can run and send.
        for (int i = 0; i < 100 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = server.takeRequest(50, TimeUnit.MILLISECONDS);
        }
        assertEquals("tok", request.getHeader("Authorization"));
        assertEquals("/track", request.getPath());
        Thread.sleep(500); // lets the service handle the answer
        return new JSONObject(request.getBody().readUtf8()).getString("string_param");
    }

    /** The timer's next 15-second tick, run now. */
    private void tick() {
        ((TimerTask) ReflectionHelpers.getField(service.get(), "task")).run();
    }

    private void assertNothingPosted() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void restartReloadsCredentialsThenSendsOnlyNewRowsAfterSuccess() throws Exception {
        // With both statics cleared, the post below can carry tok to /track only if the service
        // restores them from what saveAccessToken stored.
        NewTrackingService.ACCESS_TOKEN = null;
        ReflectionHelpers.setStaticField(NewTrackingService.class, "HOST_URL", null);
        start();
        // The 2-second header delay keeps this post in flight while the next fix comes in.
        assertTrue(awaitPost(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS)).matches(ROW));
        ReflectionHelpers.setStaticField(NewTrackingService.class, "lastPollTime", 0L);
        fix(52.53, 13.41); // while the answer is on its way

        ReflectionHelpers.setStaticField(NewTrackingService.class, "lastPollTime", Long.MAX_VALUE); // no more rows
        // Waits out the delayed answer, so the service has handled the success before the tick.
        Thread.sleep(2000);
        tick();
        // Only the second row goes out: the first was sent with the successful post and is gone,
        // while the row added during that post is kept.
        assertTrue(awaitPost(new MockResponse()).matches("52.530000,13.410000,\"[^\"]+\"\n"));
        tick();
        // With every row sent and none added, this tick posts nothing.
        assertNothingPosted();
    }

    @Test
    public void stopTrackingClearsTokenAndTheDestroyedServicePostsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        start();
        awaitPost(new MockResponse());
        ReflectionHelpers.setStaticField(NewTrackingService.class, "lastPollTime", 0L);
        fix(52.53, 13.41);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Counted before a second start, to show that startTracking adds no further location
        // listener.
        int listeners = locations.getLocationUpdateListeners().size();
        service.startCommand(0, 2); // startTracking once more
        assertEquals(listeners, locations.getLocationUpdateListeners().size());

        TrackingExample.createModule(activity).stopTracking();
        assertNull(NewTrackingService.ACCESS_TOKEN);
        // Robolectric only records the stop, so the test destroys the service itself next.
        assertEquals(NewTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // The row from the fix above is still pending, yet with the token cleared nothing goes
        // out.
        assertNothingPosted();
    }

    @Test
    public void errorDetEndsTracking() throws Exception {
        // Each ErrorDet value gets its own new service; the token is saved again each round
        // because the round before cleared it.
        for (String errorDet : new String[] {"NotTracked", "missing_token", "verification_failed"}) {
            NewTrackingService.saveAccessToken("tok", url, app);
            ReflectionHelpers.setStaticField(NewTrackingService.class, "lastPollTime", 0L);
            NewTrackingService tracking = start();
            awaitPost(new MockResponse().setResponseCode(401).addHeader("ErrorDet", errorDet));
            assertNull(errorDet, NewTrackingService.ACCESS_TOKEN);
            assertTrue(errorDet, shadowOf(tracking).isStoppedBySelf());
            service.destroy();
            service = null;
            assertNothingPosted();
        }
    }

    @Test
    public void httpErrorKeepsRowsAndAddsOneMarkerAMinute() throws Exception {
        // Status code, and the marker text the service adds for it.
        String[][] cases = {{"404", "Connection Lost"}, {"500", "Internet Erros"}};
        for (String[] errorCase : cases) {
            ReflectionHelpers.setStaticField(NewTrackingService.class, "lastPollTime", 0L);
            start();
            MockResponse error = new MockResponse().setResponseCode(Integer.parseInt(errorCase[0]));
            awaitPost(error);
            ReflectionHelpers.setStaticField(NewTrackingService.class, "lastPollTime", Long.MAX_VALUE); // no more rows
            tick();
            // The failed row is sent again, then an empty line and the marker followed by a space
            // and more text.
            String rows = awaitPost(error);
            assertTrue(rows, rows.matches(ROW + "\n" + errorCase[1] + " [^\n]+\n"));
            tick();
            // A second tick within the minute sends the same text with no new marker.
            assertEquals(rows, awaitPost(new MockResponse()));
            service.destroy();
        }
    }

    @Test
    public void eachAnswerIsClosed() throws Exception {
        // A raw socket lets the helper see whether the service closes the connection after reading
        // the answer.
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            NewTrackingService.saveAccessToken("tok", "http://127.0.0.1:" + serverSocket.getLocalPort() + "/track", app);
            Future<Boolean> closed = UtilsTest.answerAndAwaitClose(serverSocket);
            start();
            while (!closed.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(closed.get());
        }
    }

    @Test
    public void withoutLocationPermissionNothingIsSentAndServiceStops() throws Exception {
        // setUp granted only coarse location, so this leaves no location permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        NewTrackingService tracking = start();
        Thread.sleep(300);
        assertNothingPosted();
        assertTrue(shadowOf(tracking).isStoppedBySelf());
    }

    @Test
    public void watchdog() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        service = Robolectric.buildService(NewTrackingService.class).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The watchdog alarm is due 22 minutes from now, give or take 5 seconds.
        assertEquals(System.currentTimeMillis() + 22 * 60 * 1000, alarm.triggerAtTime, 5000);

        NewTrackingService.ACCESS_TOKEN = null;
        // Fired with no token, the alarm starts no service.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        NewTrackingService.ACCESS_TOKEN = "tok";
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NewTrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        service.destroy(); // its final flush counts as a send, and it cancels the alarm
        service = null;
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Fired right after the final flush, the alarm schedules itself again but starts nothing.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
