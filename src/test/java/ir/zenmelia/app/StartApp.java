/*
 * Launches MainActivity through AndroidHost and prints the URL the WebView loaded and the class
 * behind each named plugin. It then stops unless -Dorigin is set. Otherwise it stores the cookie,
 * calls syncSession and starts the service the app requested. It then polls the incoming-call
 * notification about every 200 ms until the deadline, printing once per change by comparing with
 * the previous poll. The service is destroyed at the end, which ends its stream.
 */
package ir.zenmelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;

import com.getcapacitor.Bridge;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's start command (not a test): brings up the launcher activity under Robolectric and
 * prints what came up. With -Dorigin and -Dsession it also does the page's part: the session
 * cookie, CallBridge.syncSession, and for -Dseconds prints each call notification shown or cleared;
 * with -Ddecline=true it taps Decline on each call notification.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = AndroidHost.launch(null).get();
        Bridge bridge = activity.getBridge();
        System.out.println("app: WebView loads " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String plugin : new String[]{"AppUpdate", "CallBridge"}) {
            System.out.println("app: plugin " + plugin + " = " + bridge.getPlugin(plugin).getInstance().getClass().getName());
        }
        String origin = System.getProperty("origin");
        // Without -Dorigin the run ends after the launch report.
        if (origin == null) return;
        CookieManager.getInstance().setCookie(origin, "dadpuy_session=" + System.getProperty("session"));
        System.out.println("app: syncSession -> " + AndroidHost.call(bridge, "CallBridge", "syncSession",
                "{\"origin\":\"" + origin + "\"}"));
        ServiceController<CallNotificationService> service = AndroidHost.startRequestedService();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String shown = null;
        // Long.getLong reads the seconds system property and falls back to 60 when it is absent or
        // not a number.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            Notification call = shadowOf(manager).getNotification(CallNotificationService.INCOMING_CALL_NOTIFICATION_ID);
            // Title and text joined with " | " form the key. A notification whose text changes
            // prints again.
            String now = call == null ? null : shadowOf(call).getContentTitle() + " | " + shadowOf(call).getContentText();
            if (now != null && !now.equals(shown)) {
                System.out.println("app: call notification: " + now);
                if (Boolean.getBoolean("decline")) {
                    System.out.println("app: Decline tapped");
                    // Action 1 is the Decline action, as CallsTest shows. It is sent once per new
                    // notification, only when -Ddecline=true.
                    call.actions[1].actionIntent.send();
                }
            }
            if (now == null && shown != null) System.out.println("app: call notification cleared");
            shown = now;
            // The main looper is idled over 200 ms of its own clock so posts to the main thread
            // run. The real sleep gives the server and stream threads time to deliver events.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }
        service.destroy();
    }
}
