/*
 * Checks the common body of tracked events and the tracker's sending rules against the local
 * server. It covers the header, app and device data, user and location fields, callbacks on
 * success only, resending in ensure-request mode, verbose logging, page tracking and the
 * forward-only state. Each test starts the SDK with the install check off and keeps the tracker in
 * a field.
 */
package io.jalvato;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import io.jalvato.statistics.StateContainer;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.GoalEvent;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TrackerTest extends ServerTest {
    private Tracker tracker;

    @Before
    public void init() {
        JalvaTo.disableInstallCheck();
        JalvaTo.init(app, "myapp", "token");
        tracker = JalvaTo.getTracker();
    }

    @Test
    public void sendCarriesAppDeviceAndThenUserAndLocation() throws Exception {
        JalvaTo.goal("first");
        JSONObject body = takeEvent(4);
        assertEquals("token", request.getHeader("X-App-Token"));
        assertEquals(app.getPackageName(), body.getJSONObject("app").getString("packageName"));
        assertEquals(Build.MODEL, body.getJSONObject("device").getString("model"));
        // Before any user data is set, the body has no user object and the device has no location.
        assertFalse(body.has("user"));
        assertFalse(body.getJSONObject("device").has("location"));

        // Set between the two goals, so only the second body carries them.
        tracker.setUserEmail("user@mail.example");
        tracker.setUserId("u1");
        Location location = new Location("gps");
        // Only latitude is set and checked.
        location.setLatitude(37.5);
        tracker.setLocationData(location);
        JalvaTo.goal("second");
        body = takeEvent(4);
        assertEquals("u1", body.getJSONObject("user").getString("externalUserID"));
        assertEquals("user@mail.example", body.getJSONObject("user").getString("externalUserEmail"));
        assertEquals(37.5, body.getJSONObject("device").getJSONObject("location").getDouble("latitude"), 0);
    }

    @Test
    public void callHandsTheResourceToTheCallbackOnlyOnSuccess() throws Exception {
        final BlockingQueue<JSONObject> resources = new LinkedBlockingQueue<>();
        Tracker.EventCallback callback = resources::add;
        // The first request gets the 500 and the second gets the default resource, so only the
        // answered goal reaches the callback.
        server.enqueue(new MockResponse().setResponseCode(500));
        tracker.call(new GoalEvent("failed"), callback);
        takeEvent(4);
        tracker.call(new GoalEvent("answered"), callback);
        takeEvent(4);
        assertEquals("spring", resources.poll(5, TimeUnit.SECONDS).getString("campaign"));
        // A short empty poll shows that the failed call never invoked the callback.
        assertNull(resources.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void failedRequestIsSentAgainOnlyInEnsureRequestMode() throws Exception {
        // With ensure mode on, the failed goal stays at the head of the queue.
        JalvaTo.setEnsureRequestMode(true);
        server.enqueue(new MockResponse().setResponseCode(500));
        JalvaTo.goal("kept");
        // kept gets the 500 and stays queued; the enqueue of next starts another drain, which
        // sends kept again and then next.
        assertEquals("kept", label(takeEvent(4)));
        JalvaTo.goal("next");
        assertEquals("kept", label(takeEvent(4)));
        assertEquals("next", label(takeEvent(4)));

        JalvaTo.setEnsureRequestMode(false);
        // With the mode off, the failed goal is logged and removed, so the next request is last.
        server.enqueue(new MockResponse().setResponseCode(500));
        JalvaTo.goal("dropped");
        assertEquals("dropped", label(takeEvent(4)));
        JalvaTo.goal("last");
        assertEquals("last", label(takeEvent(4)));
    }

    @Test
    public void debugModeWritesVerboseLog() throws Exception {
        // Only the goal sent in debug mode logs the verbose line, so exactly one match is
        // expected; this holds only while the test app is not debuggable.
        JalvaTo.setDebugMode(true);
        JalvaTo.goal("logged");
        takeEvent(4);
        JalvaTo.setDebugMode(false);
        JalvaTo.goal("quiet");
        takeEvent(4);
        int verbose = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JalvaTo")) {
            // The message names the event class and its category number.
            if (item.type == Log.VERBOSE && item.msg.equals("Event occurred : GoalEvent (4)")) {
                verbose++;
            }
        }
        assertEquals(1, verbose);
    }

    @Test
    public void pageTrackingAddsTheResumedActivity() throws Exception {
        // Before page tracking is turned on, the data has no page and the device reports
        // limitAppTracking as true.
        JalvaTo.goal("untracked");
        JSONObject body = takeEvent(4);
        assertFalse(body.getJSONObject("eventData").has("page"));
        assertTrue(body.getJSONObject("device").getBoolean("limitAppTracking"));

        tracker.setPageTrackingEnabled(true);
        // setup creates, starts and resumes the activity, so its class name is recorded as the
        // page.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        JalvaTo.goal("tracked");
        body = takeEvent(4);
        assertEquals(Activity.class.getName(), body.getJSONObject("eventData").getJSONObject("page").getString("name"));
        // The state before that resume was inactive, hence false.
        assertFalse(body.getJSONObject("eventData").getBoolean("exActiveStatus"));
        assertFalse(body.getJSONObject("device").getBoolean("limitAppTracking"));

        // The pause turns active off, so the previous state reported is true.
        activity.pause();
        JalvaTo.goal("paused");
        assertTrue(takeEvent(4).getJSONObject("eventData").getBoolean("exActiveStatus"));
    }

    @Test
    public void stateOnlyMovesForward() {
        // DEVICE_INFO_FETCHED comes earlier in the enum, so setting it afterwards is ignored; the
        // state is shared across tests, so only its not moving back is checked.
        StateContainer.set(StateContainer.State.INSTALL_WITH_DEEP_LINK);
        StateContainer.set(StateContainer.State.DEVICE_INFO_FETCHED);
        assertNotEquals(StateContainer.State.DEVICE_INFO_FETCHED, StateContainer.get());
    }

    private static String label(JSONObject body) throws Exception {
        return body.getJSONObject("eventData").getString("label");
    }
}
