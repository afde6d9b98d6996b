/*
 * Runs a foreground service that keeps a server-sent-events stream open and turns call events into
 * a ringing notification. onStartCommand promotes the service and starts one worker thread. That
 * thread runs listenLoop, which re-reads the base URL and session cookie each round, connects,
 * splits the stream into events and passes each to handleSseEvent. The handler records the user ID
 * from the connected event and shows a notification for incoming calls meant for that user. It
 * removes the notification when the call is accepted, declined, missed or ended. The running flag
 * and the open connection are shared between the main thread and the worker so onDestroy can stop
 * the loop.
 */
package ir.zenmelia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// سرویس پس‌زمینه: اتصال SSE به GET /api/v1/events/stream برای دریافت تماس‌های ورودی
// و نمایش نوتیفیکیشن تماس.

public class CallNotificationService extends Service {
    /**
     * ID of the persistent status notification. It differs from the call notification's ID so one
     * never replaces the other.
     */
    private static final int SERVICE_NOTIFICATION_ID = 4100;
    /**
     * Public because CallActionReceiver cancels the ringing notification by this same ID.
     */
    public static final int INCOMING_CALL_NOTIFICATION_ID = 4101;

    /**
     * This preferences file is shared with CallBridgePlugin, CallActionReceiver and MainActivity,
     * which also keeps the pending answer call ID here.
     */
    public static final String PREFS_NAME = "zenmelia_call_prefs";
    public static final String KEY_BASE_URL = "base_url";
    public static final String KEY_COOKIE = "cookie";

    /**
     * Used whenever no origin has been stored or the stored one is empty.
     */
    public static final String DEFAULT_BASE_URL = "https://app.example";

    /**
     * Android fixes a channel's sound, vibration and importance once it exists on a device, so
     * changing them requires a new channel ID.
     */
    public static final String CHANNEL_INCOMING_CALL = "zenmelia_incoming_call_v2";
    public static final String CHANNEL_SERVICE = "zenmelia_call_service";

    /**
     * Written on the main thread and read by the worker loop, hence volatile.
     */
    private volatile boolean running = false;
    private Thread workerThread;
    /**
     * The worker's open stream, disconnected by onDestroy since an interrupt does not end a
     * blocked socket read; off the main thread, as some disconnects wait for that read.
     */
    private volatile HttpURLConnection connection;
    /**
     * Stays null until a connected event arrives; while null, the callee filter in handleSseEvent
     * is skipped and every incoming call is shown.
     */
    private volatile String currentUserId = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are created here so they exist before onStartCommand posts the status
        // notification on CHANNEL_SERVICE.
        ensureChannels();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification statusNotification = new NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("دادبان")
            .setContentText("آماده دریافت تماس‌های ورودی")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true)
            .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // startForeground runs on every start command, as each startForegroundService call
            // from CallBridgePlugin requires; API 29 and above take the explicit service type.
            startForeground(
                SERVICE_NOTIFICATION_ID,
                statusNotification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            );
        } else {
            startForeground(SERVICE_NOTIFICATION_ID, statusNotification);
        }

        // onStartCommand runs on the main thread, so this check is enough to keep a single worker
        // when syncSession starts the service repeatedly.
        if (!running) {
            running = true;
            workerThread = new Thread(this::listenLoop, "ZenmeliaCallSseLoop");
            workerThread.start();
        }
        // START_STICKY lets the system recreate the service after killing it; the intent may then
        // be null, which is harmless because it is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared first so the loop exits once its read or sleep is broken; the
        // interrupt wakes sleepQuietly.
        running = false;
        if (workerThread != null) workerThread.interrupt();
        // Copying the field to a local keeps the worker from swapping it between the null check
        // and the disconnect.
        HttpURLConnection open = connection;
        if (open != null) new Thread(open::disconnect).start();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void ensureChannels() {
        // Notification channels exist only from Android 8.0 (API 26), so earlier versions return
        // here without creating any.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel serviceCh = new NotificationChannel(
            CHANNEL_SERVICE,
            "سرویس تماس دادبان",
            NotificationManager.IMPORTANCE_MIN
        );
        serviceCh.setShowBadge(false);
        // Passing a null sound keeps the status channel silent.
        serviceCh.setSound(null, null);
        nm.createNotificationChannel(serviceCh);

        NotificationChannel callCh = new NotificationChannel(
            CHANNEL_INCOMING_CALL,
            "تماس ورودی دادبان",
            NotificationManager.IMPORTANCE_HIGH
        );
        callCh.setDescription("زنگ و اعلان تمام‌صفحه برای تماس‌های صوتی و تصویری ورودی");
        callCh.enableVibration(true);
        // Starts at once, then gives three 600 ms buzzes separated by 300 ms gaps, 2400 ms in
        // total.
        callCh.setVibrationPattern(new long[]{0, 600, 300, 600, 300, 600});
        // نمایش کامل اعلان روی lockscreen
        callCh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // If the device has no default ringtone, the channel keeps the system's default
        // notification sound.
        if (soundUri != null) {
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            callCh.setSound(soundUri, audioAttrs);
        }
        nm.createNotificationChannel(callCh);
    }

    /**
     * baseUrl ذخیره‌شده توسط CallBridgePlugin.syncSession (بدون / انتهایی)؛
     * در نبود آن، مقدار پیش‌فرض.
     */
    private String resolveBaseUrl() {
        String baseUrl = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(KEY_BASE_URL, DEFAULT_BASE_URL);
        // The getString default covers only a missing key, so an empty stored value is replaced
        // here too.
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = DEFAULT_BASE_URL;
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        return baseUrl;
    }

    /**
     * Prefers the WebView cookie and saves it to preferences so later rounds and
     * CallActionReceiver can fall back to it. When CookieManager is empty or throws, the last
     * stored cookie is returned, or "" if none was ever saved.
     */
    private String resolveCookie(String baseUrl) {
        String cookie = "";
        try {
            String webCookie = CookieManager.getInstance().getCookie(baseUrl);
            if (webCookie != null && !webCookie.isEmpty()) {
                cookie = webCookie;
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putString(KEY_COOKIE, cookie)
                    .apply();
            }
        } catch (Throwable ignored) {}
        if (cookie == null || cookie.isEmpty()) {
            cookie = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_COOKIE, "");
        }
        return cookie;
    }

    private void listenLoop() {
        while (running) {
            // Both values are resolved again each round, so a new syncSession takes effect on the
            // next reconnect.
            String baseUrl = resolveBaseUrl();
            String cookie = resolveCookie(baseUrl);

            // بدون کوکی نشست، اتصال برقرار نمی‌شود و بعداً دوباره بررسی می‌شود.
            if (cookie == null || !cookie.contains("dadpuy_session=")) {
                // Without the session cookie, the loop checks again every 8 seconds without
                // connecting.
                sleepQuietly(8000);
                continue;
            }

            HttpURLConnection conn = null;
            try {
                URL url = new URL(baseUrl + "/api/v1/events/stream");
                conn = (HttpURLConnection) url.openConnection();
                // The connection is published before connecting so onDestroy can disconnect it
                // even during the connect or a blocked read.
                connection = conn;
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "text/event-stream");
                conn.setRequestProperty("Cookie", cookie);
                conn.setConnectTimeout(15000);
                // If no bytes arrive for 125 seconds, readLine throws; the loop then disconnects
                // and reconnects after the 3 second pause.
                conn.setReadTimeout(125000);

                int code = conn.getResponseCode();
                if (code == 401 || code == 403) {
                    // After a 401 or 403 the loop waits 15 seconds; continue still runs finally
                    // but skips the 3 second pause below.
                    sleepQuietly(15000);
                    continue;
                }
                // Any other non-2xx code falls through to disconnect and a normal 3 second retry.
                if (code >= 200 && code < 300) {
                    try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
                    )) {
                        String line;
                        // The event name resets to "message" after every blank line, so data
                        // without an event line is dispatched as "message".
                        String eventName = "message";
                        StringBuilder dataBuf = new StringBuilder();

                        while (running && (line = reader.readLine()) != null) {
                            // A blank line ends one event. For example, "event: incoming_call",
                            // then "data: {...}", then "" calls handleSseEvent("incoming_call",
                            // "{...}"). A blank line with no data only resets the name.
                            if (line.isEmpty()) {
                                if (dataBuf.length() > 0) {
                                    handleSseEvent(eventName, dataBuf.toString());
                                    dataBuf.setLength(0);
                                }
                                eventName = "message";
                                continue;
                            }
                            if (line.startsWith("event:")) {
                                // Index 6 skips "event:", and trim removes the optional space
                                // after the colon.
                                eventName = line.substring(6).trim();
                                continue;
                            }
                            if (line.startsWith("data:")) {
                                // Multiple data lines are joined with newlines; lines matching
                                // neither prefix, such as id or comment lines, are dropped.
                                if (dataBuf.length() > 0) dataBuf.append('\n');
                                dataBuf.append(line.substring(5).trim());
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
            // The pause follows every stream end, error or rejected response; it is skipped when
            // stopping.
            if (running) sleepQuietly(3000);
        }
    }

    private void handleSseEvent(String eventName, String rawJson) {
        try {
            // Data that is not a JSON object throws and is discarded by the outer catch.
            JSONObject obj = new JSONObject(rawJson);
            if ("connected".equals(eventName)) {
                // With a null default, a connected event without userId resets the filter to show
                // every call.
                this.currentUserId = obj.optString("userId", null);
                return;
            }
            JSONObject cs = obj.optJSONObject("callSession");
            // Events without a callSession object are ignored.
            if (cs == null) return;

            String callId = cs.optString("id", "");
            String callerId = cs.optString("callerId", "");
            String calleeId = cs.optString("calleeId", "");

            if ("incoming_call".equals(eventName)) {
                // Shows the call only when this user is the callee and not the caller. With
                // currentUserId "u1", callee "u2" is skipped, and callee "u1" with caller "u1" is
                // skipped as well.
                if (currentUserId != null && (!currentUserId.equals(calleeId) || currentUserId.equals(callerId))) {
                    return;
                }

                String callerName = cs.optString("callerName", "کاربر دادبان");
                String caseTitle = cs.optString("caseTitle", "تماس ورودی");
                String callType = cs.optString("callType", "audio");

                showIncomingCallNotification(callId, callerName, caseTitle, callType);
            } else if ("call_accepted".equals(eventName) || "call_declined".equals(eventName) ||
                       "call_missed".equals(eventName) || "call_ended".equals(eventName)) {
                cancelIncomingCallNotification();
            }
        } catch (Throwable ignored) {}
    }

    private void showIncomingCallNotification(String callId, String callerName, String caseTitle, String callType) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Any call type other than "video", including a missing one, gets the audio label.
        String typeLabel = "video".equals(callType) ? "تماس تصویری ورودی" : "تماس صوتی ورودی";

        // اکشن ۱: کلیک روی بدنه نوتیفیکیشن — اپ را با شناسه تماس (incomingCallId) باز می‌کند
        Intent openIntent = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity to the top and deliver the intent to its
        // onNewIntent instead of stacking a new instance.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("incomingCallId", callId);
        // Request codes 101, 102 and 103 keep the PendingIntents apart. The open and answer
        // intents differ only in extras, which intent matching ignores, so a shared code would let
        // FLAG_UPDATE_CURRENT merge them.
        PendingIntent openPI = PendingIntent.getActivity(this, 101, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // اکشن ۲: کلیک روی «پاسخ» — MainActivity را با answerCallId باز می‌کند
        Intent answerIntent = new Intent(this, MainActivity.class);
        answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        answerIntent.putExtra("answerCallId", callId);
        PendingIntent answerPI = PendingIntent.getActivity(this, 102, answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // اکشن ۳: کلیک روی «رد تماس» — بدون باز شدن اپ، decline را POST می‌کند
        Intent declineIntent = new Intent(this, CallActionReceiver.class);
        declineIntent.setAction(CallActionReceiver.ACTION_DECLINE_CALL);
        declineIntent.putExtra("callSessionId", callId);
        PendingIntent declinePI = PendingIntent.getBroadcast(this, 103, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_INCOMING_CALL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(typeLabel + " • " + callerName)
            .setContentText(caseTitle)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            // پس از ۳۶ ثانیه خودکار حذف می‌شود
            .setTimeoutAfter(36000L)
            .setContentIntent(openPI)
            .setFullScreenIntent(openPI, true)   // لاک‌اسکرین: تمام‌صفحه بدون رفتن به پنل
            .addAction(0, "پاسخ", answerPI)      // اکشن دوم: باز کردن اپ و پذیرش
            .addAction(0, "رد تماس", declinePI); // اکشن سوم: رد مستقیم از نوتیف

        // Sets a sound on the builder, which Android versions before 8.0 use; from 8.0 on, the
        // channel's sound applies.
        if (ringtoneUri != null) builder.setSound(ringtoneUri);

        Notification notif = builder.build();
        notif.flags |= Notification.FLAG_INSISTENT; // Insistent = تکرار زنگ تا حذف نوتیفیکیشن

        // Every call reuses one ID, so a new incoming call replaces the previous notification
        // instead of adding another.
        nm.notify(INCOMING_CALL_NOTIFICATION_ID, notif);
    }

    public void cancelIncomingCallNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(INCOMING_CALL_NOTIFICATION_ID);
    }

    /**
     * Returns early if interrupted, as onDestroy does, and sets the interrupt flag again instead
     * of leaving it cleared.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
