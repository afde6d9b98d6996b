/*
 * Handles the decline button of the incoming-call notification. It removes that notification at
 * once, then sends an empty JSON POST to the call's decline endpoint on a background thread. The
 * preferences file, keys, default base URL and notification ID all come from
 * CallNotificationService. That class's showIncomingCallNotification builds the broadcast intent,
 * with its action and callSessionId extra, that this receiver reads.
 */
package ir.zenmelia.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// رد تماس ورودی از اکشن نوتیفیکیشن، بدون باز کردن اپ.
// baseUrl و کوکی از SharedPreferences (ذخیره‌شده توسط CallBridgePlugin.syncSession) یا CookieManager خوانده می‌شوند.
public class CallActionReceiver extends BroadcastReceiver {
    public static final String ACTION_DECLINE_CALL = "ir.zenmelia.app.ACTION_DECLINE_CALL";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the decline action is handled, so other broadcasts reaching this receiver do
        // nothing.
        if (!ACTION_DECLINE_CALL.equals(intent.getAction())) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled before the call ID is checked, so it disappears even when
        // the extra is missing.
        if (nm != null) nm.cancel(CallNotificationService.INCOMING_CALL_NOTIFICATION_ID);
        final String callId = intent.getStringExtra("callSessionId");
        if (callId == null || callId.isEmpty()) return;
        // goAsync keeps the broadcast alive after onReceive returns. The finally block calls
        // finish on every path, including failures, which releases it.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                SharedPreferences prefs = context.getSharedPreferences(CallNotificationService.PREFS_NAME, Context.MODE_PRIVATE);
                String baseUrl = prefs.getString(CallNotificationService.KEY_BASE_URL, CallNotificationService.DEFAULT_BASE_URL);
                if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                String cookie = CookieManager.getInstance().getCookie(baseUrl);
                // The WebView's live cookie is used first; the copy stored in preferences is only
                // the fallback.
                if (cookie == null || cookie.isEmpty())
                    cookie = prefs.getString(CallNotificationService.KEY_COOKIE, "");
                URL url = new URL(baseUrl + "/api/v1/calls/" + callId + "/decline");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // Origin برابر همان baseUrl ذخیره‌شده
                conn.setRequestProperty("Origin", baseUrl);
                if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write("{}".getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code makes the request actually go out. The code itself is
                // not checked, and any failure is discarded by the catch.
                conn.getResponseCode();
            } catch (Throwable ignored) {
            } finally {
                if (conn != null) conn.disconnect();
                pendingResult.finish();
            }
        }).start();
    }
}
