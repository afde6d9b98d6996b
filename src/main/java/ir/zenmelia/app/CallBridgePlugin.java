package ir.zenmelia.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// پل سبک برای همگام‌سازی وضعیت ورود (cookie/origin) + کنترل سرویس پسزمینه

@CapacitorPlugin(name = "CallBridge")
public class CallBridgePlugin extends Plugin {
    /**
     * origin و کوکی CookieManager برای آن را در prefs ذخیره می‌کند، در صورت نیاز مجوز
     * نوتیفیکیشن را درخواست می‌کند و سرویس پس‌زمینه تماس را اجرا می‌کند.
     */
    @PluginMethod
    public void syncSession(PluginCall call) {
        Context ctx = getContext();
        // Both a missing and an empty origin fall back to DEFAULT_BASE_URL.
        String originArg = call.getString("origin", CallNotificationService.DEFAULT_BASE_URL);
        String origin = (originArg == null || originArg.isEmpty())
                ? CallNotificationService.DEFAULT_BASE_URL : originArg;
        // Stored without a trailing slash so the service and receiver can append "/api/..."
        // directly.
        if (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);

        // Stays "" when CookieManager fails or has nothing; that empty value then overwrites the
        // saved cookie, and the service idles until a session cookie appears.
        String cookie = "";
        try {
            String raw = CookieManager.getInstance().getCookie(origin);
            if (raw != null) cookie = raw;
        } catch (Throwable ignored) {}

        // apply updates the in-memory preferences at once, so the service started below already
        // reads the new origin and cookie.
        ctx.getSharedPreferences(CallNotificationService.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(CallNotificationService.KEY_BASE_URL, origin)
            .putString(CallNotificationService.KEY_COOKIE, cookie)
            .apply();

        // The notification permission is only requested at runtime on API 33+ and only with an
        // attached activity; the result is not awaited and the service starts regardless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getActivity() != null) {
            if (ContextCompat.checkSelfPermission(ctx,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4110);
            }
        }

        Intent serviceIntent = new Intent(ctx, CallNotificationService.class);
        // startForegroundService obliges the service to call startForeground promptly, which
        // onStartCommand does before anything else.
        ContextCompat.startForegroundService(ctx, serviceIntent);

        JSObject ret = new JSObject();
        ret.put("started", true);
        // "started" means the start was requested, not that the event stream is connected.
        call.resolve(ret);
    }

    /**
     * وقتی کاربر از نوتیفیکیشن تماس ورودی روی «پاسخ» می‌زند، MainActivity شناسه تماس را برای
     * WebView نگه می‌دارد. JS با همین متد آن را دریافت می‌کند.
     * پس از تحویل، مقدار مصرف می‌شود تا با هر resume تکرار نشود.
     */
    @PluginMethod
    public void consumePendingAnswerCall(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(CallNotificationService.PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString("pending_answer_call_id", "");
        // Removed only when present, so each answered call id is delivered once; "" in the result
        // means nothing is pending.
        if (id != null && !id.isEmpty()) prefs.edit().remove("pending_answer_call_id").apply();
        JSObject ret = new JSObject();
        ret.put("callSessionId", id != null ? id : "");
        call.resolve(ret);
    }

    @PluginMethod
    public void stopService(PluginCall call) {
        Context ctx = getContext();
        Intent serviceIntent = new Intent(ctx, CallNotificationService.class);
        // onDestroy clears the running flag; the worker leaves its loop only at its next check,
        // after the current sleep or read returns.
        ctx.stopService(serviceIntent);
        JSObject ret = new JSObject();
        ret.put("stopped", true);
        call.resolve(ret);
    }
}
