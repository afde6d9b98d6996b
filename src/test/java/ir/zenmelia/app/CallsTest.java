/*
 * Runs the incoming-call flow end to end. A WebAppServer on a free local port plays the web app's
 * server, and a real HTTP client plays the other party's page. Each test first performs
 * syncSession. syncSession launches MainActivity, stores the session cookie, calls
 * CallBridge.syncSession and starts the service the app requested. The test then waits until the
 * server has logged the service's event-stream request before placing calls, so no event goes out
 * before the stream exists. Assertions read the incoming-call notification through the
 * NotificationManager shadow and the call's status from the server.
 */
package ir.zenmelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;

import com.getcapacitor.Bridge;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.WebAppServer;

/** Incoming calls against the replacement of the web app's server: Ali (u1) uses the app, Sara (u2) calls him. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Created fresh for each test in startServer, because JUnit builds a new instance per test
     * method.
     */
    private WebAppServer server;
    private String origin;
    private Bridge bridge;
    /**
     * Stays null until syncSession has started the service. stop() destroys it only when it is
     * still set.
     */
    private ServiceController<CallNotificationService> service;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and origin is built from the port actually
        // bound.
        server = new WebAppServer(0, "tokA=u1:Ali", "tokB=u2:Sara");
        origin = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stop() {
        // stopServiceStopsTheService destroys the service itself and sets this field to null, so
        // the service is not destroyed twice here.
        if (service != null) service.destroy();
        // stop() also closes every open event stream, which ends the service's connection.
        server.stop();
    }

    /** The page's part: the session cookie, then syncSession; the host's part: starting the service. */
    private void syncSession(String token) throws Exception {
        bridge = AndroidHost.launch(null).get().getBridge();
        // The cookie is set before syncSession because the app reads it from the CookieManager for
        // this origin. The first test checks that it is stored as "dadpuy_session=tokA".
        CookieManager.getInstance().setCookie(origin, "dadpuy_session=" + token);
        // The origin is sent with a trailing slash. The first test expects it to be stored without
        // one, so syncSession drops the slash.
        String reply = AndroidHost.call(bridge, "CallBridge", "syncSession", "{\"origin\":\"" + origin + "/\"}");
        // The reply is the script the bridge evaluates to resolve the call, so the resolved data
        // is searched for as text.
        assertTrue(reply, reply.contains("\"data\":{\"started\":true}"));
        // This must follow syncSession, since it starts only the service that syncSession asked
        // Android to start.
        service = AndroidHost.startRequestedService();
    }

    private void awaitStream(String status) {
        // The server logs each request after handling it. For example, "GET /api/v1/events/stream
        // 200" means the service's stream is open, and 401 means it was refused.
        await(() -> server.requests.contains("GET /api/v1/events/stream " + status));
    }

    /** A request of the page of the token's user, in a browser of its own; returns the call's id. */
    private String post(String token, String path, String body) throws Exception {
        // Each request uses its own HttpClient and sends the Origin that the server compares with
        // its Host, so calls and call actions are accepted.
        HttpRequest request = HttpRequest.newBuilder(URI.create(origin + path))
                .header("Cookie", "dadpuy_session=" + token).header("Origin", origin)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        String reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        // The pattern needs a quote just before id, so callerId and calleeId never match. For
        // {"callSession":{"id":"call-1",...}} it returns call-1. The reply to an end request
        // carries the same callSession, so it also matches.
        Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(reply);
        assertTrue(reply, id.find());
        return id.group(1);
    }

    private String call(String token, String calleeId) throws Exception {
        // Every call is a video call titled "Case 12". The notification's text is checked against
        // that title.
        return post(token, "/api/v1/calls", "{\"calleeId\":\"" + calleeId + "\",\"callType\":\"video\",\"caseTitle\":\"Case 12\"}");
    }

    private Notification ringing() {
        // Null when no incoming-call notification is posted, including after the app has cancelled
        // it.
        return shadowOf(notifications).getNotification(CallNotificationService.INCOMING_CALL_NOTIFICATION_ID);
    }

    private static void await(BooleanSupplier condition) {
        // Polls for at most 10 s. Each round idles the main looper so work the service posts to
        // the main thread can run, then yields to the server and stream threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** A second, for an event that must not ring. */
    private void assertNothingRings() throws InterruptedException {
        // A negative check can only wait: it sleeps one second, then expects no incoming-call
        // notification.
        Thread.sleep(1000);
        assertNull(ringing());
    }

    @Test
    public void syncSessionRingsThisUsersCallsUntilTheyEnd() throws Exception {
        syncSession("tokA");
        // syncSession must have stored the base URL (without its slash) and the cookie in the
        // service's preferences, where the service reads them.
        SharedPreferences prefs = app.getSharedPreferences(CallNotificationService.PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals(origin, prefs.getString(CallNotificationService.KEY_BASE_URL, null));
        assertEquals("dadpuy_session=tokA", prefs.getString(CallNotificationService.KEY_COOKIE, null));
        // Waiting for the 200 ensures the service is subscribed before any call, because the
        // server sends events only to streams already open.
        awaitStream("200");

        // The server sends incoming_call to the caller as well as the callee. The service
        // therefore sees Ali's own call to Sara, and one call to himself sent once. Neither rings,
        // so only calls in which he is the callee of someone else must ring.
        call("tokA", "u2");
        call("tokA", "u1");
        assertNothingRings();

        String callId = call("tokB", "u1");
        await(() -> ringing() != null);
        Notification ringing = ringing();
        // The title joins the call type with the caller's name, Sara. The text is the call's
        // caseTitle.
        assertEquals("تماس تصویری ورودی • Sara", shadowOf(ringing).getContentTitle());
        assertEquals("Case 12", shadowOf(ringing).getContentText());
        assertEquals("پاسخ", ringing.actions[0].title);
        // The Answer action carries the call id as answerCallId, the extra that MainActivity reads
        // when launched.
        assertEquals(callId, shadowOf(ringing.actions[0].actionIntent).getSavedIntent().getStringExtra("answerCallId"));
        assertEquals("رد تماس", ringing.actions[1].title);

        // Ending the call sends call_ended to both parties, and the service must then cancel the
        // notification.
        post("tokB", "/api/v1/calls/" + callId + "/end", "{}");
        await(() -> ringing() == null);
    }

    @Test
    public void declineActionDeclinesTheCallWithoutOpeningTheApp() throws Exception {
        syncSession("tokA");
        awaitStream("200");
        String callId = call("tokB", "u1");
        await(() -> ringing() != null);
        // Earlier start records are cleared, so the null check at the end covers only what the
        // decline action started.
        shadowOf(app).clearNextStartedActivities();

        // Reaching "declined" shows the request was sent with the stored cookie and with an Origin
        // matching the server's Host.
        ringing().actions[1].actionIntent.send();
        // The replacement refuses a decline without the session cookie or with another Origin.
        await(() -> "declined".equals(server.status(callId)));
        assertNull(ringing());
        assertNull(shadowOf(app).getNextStartedActivity());

        String secondId = call("tokB", "u1");
        await(() -> ringing() != null);
        // This broadcast carries no call id. The notification goes away, but the call stays
        // ringing on the server, so without an id the decline acts only on the device.
        app.sendBroadcast(new Intent(app, CallActionReceiver.class).setAction(CallActionReceiver.ACTION_DECLINE_CALL));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ringing());
        assertEquals("ringing", server.status(secondId));
    }

    @Test
    public void stopServiceStopsTheService() throws Exception {
        syncSession("tokA");
        awaitStream("200");
        String reply = AndroidHost.call(bridge, "CallBridge", "stopService", "{}");
        assertTrue(reply, reply.contains("\"data\":{\"stopped\":true}"));
        // stopService is only recorded by Robolectric and the service's lifecycle is not run. The
        // test reads the recorded intent, then destroys the controller itself.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(CallNotificationService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        // Set to null so stop() does not destroy the service again.
        service = null;

        // After the destroy, a call to Ali must not ring, so the service's subscription ended with
        // it.
        call("tokB", "u1");
        assertNothingRings();
    }

    @Test
    public void unknownSessionRingsNothingAndTheServiceKeepsRunning() throws Exception {
        syncSession("unknown");
        // The server answers 401 for the unknown token, and the stream request is logged with that
        // code.
        awaitStream("401");
        call("tokB", "u1");
        assertNothingRings();
        // A refused session neither stops the service nor removes its foreground notification.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }
}
