/*
 * Watches a Capacitor WebView while it starts up. If the page has not reported itself ready 20
 * seconds after a load begins, it covers the screen with a diagnostic panel that has retry and
 * open-in-browser buttons. start() installs a page client that dismisses any panel and restarts
 * the timer on each page start, and a chrome client that records script errors from the console.
 * When the timer fires, checkStartup runs a probe script and sends its answer through
 * StartupStatus.classify. All timers share one main-looper handler, which stop() clears.
 */
package ir.zenmelia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

final class StartupMonitor {
    private final Activity activity;
    private final Bridge bridge;
    /**
     * The main looper keeps timer checks and overlay building on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout overlay;
    /**
     * Holds the last matched error type and line, such as "TypeError:42". It is reset only by the
     * retry button.
     */
    private String scriptError = "none";
    /**
     * A single Runnable instance lets arm() cancel the pending check, because removeCallbacks
     * matches by identity.
     */
    private final Runnable check = this::checkStartup;

    StartupMonitor(Activity activity, Bridge bridge) { this.activity = activity; this.bridge = bridge; }

    void start() {
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon); dismiss(); arm();
            }
        });
        bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                // The first match in array order wins, so a message containing both "TypeError"
                // and "ChunkLoadError" records TypeError.
                for (String type : new String[]{"SyntaxError", "TypeError", "ReferenceError", "ChunkLoadError"}) {
                    if (message.message().contains(type)) {
                        scriptError = type + ":" + message.lineNumber();
                        break;
                    }
                }
                // Delegates so Capacitor's own console handling still runs.
                return super.onConsoleMessage(message);
            }
        });
        arm();
    }

    /**
     * Removing before posting keeps at most one check pending, so repeated page starts restart the
     * 20-second window instead of stacking checks.
     */
    private void arm() { handler.removeCallbacks(check); handler.postDelayed(check, 20000); }

    private void checkStartup() {
        // Skips the check when the activity is going away, since the overlay would attach to a
        // dead window.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Reported if the page never answers the probe script.
        Runnable unresponsive = () -> show("WEBVIEW_NOT_RESPONDING", "unknown");
        // The callback cancels this fallback. If no answer arrives within 3 seconds, the panel
        // reports WEBVIEW_NOT_RESPONDING.
        handler.postDelayed(unresponsive, 3000);
        // Reads the page's loading state, offline/error markers and the deployment id from script URLs.
        String script = "(function(){var nodes=document.querySelectorAll('[role=status]');var waiting=false;for(var i=0;i<nodes.length;i++){if(nodes[i].textContent.indexOf('فضای شما')>=0)waiting=true;}var scripts=document.scripts;var build='unknown';for(var j=0;j<scripts.length;j++){var match=scripts[j].src.match(/[?&]dpl=([a-zA-Z0-9_-]+)/);if(match){build=match[1];break;}}return JSON.stringify({waiting:waiting,ready:document.documentElement.hasAttribute('data-keyboard-open'),offline:location.pathname==='/offline.html',pageError:document.body.innerText.indexOf('خطایی در نمایش این صفحه رخ داد')>=0,build:build});})()";
        bridge.getWebView().evaluateJavascript(script, value -> {
            handler.removeCallbacks(unresponsive);
            try {
                // The script returns a string, so the value is a quoted JSON string that is
                // unwrapped once and then parsed. A null result makes the cast throw, which yields
                // STARTUP_PROBE_FAILED.
                JSONObject state = new JSONObject((String) new JSONTokener(value).nextValue());
                String code = StartupStatus.classify(webViewMajor(), state.optBoolean("waiting"), state.optBoolean("ready"));
                // The offline and pageError flags only override READY, and offline takes
                // precedence over pageError.
                if ("READY".equals(code) && state.optBoolean("offline")) code = "PAGE_LOAD_FAILED";
                if ("READY".equals(code) && state.optBoolean("pageError")) code = "PAGE_SCRIPT_ERROR";
                // READY shows nothing and does not re-arm, so no further check runs until the next
                // page start.
                if (!"READY".equals(code)) show(code, state.optString("build", "unknown"));
            } catch (Exception e) { show("STARTUP_PROBE_FAILED", "unknown"); }
        });
    }

    private int webViewMajor() {
        // A user agent containing "Chrome/110.0" gives 110, which classify treats as needing an
        // update. No match gives 0.
        Matcher match = Pattern.compile("Chrome/(\\d+)").matcher(bridge.getWebView().getSettings().getUserAgentString());
        return match.find() ? Integer.parseInt(match.group(1)) : 0;
    }

    private void show(String code, String build) {
        // Only one panel exists at a time, so the first report stays until it is dismissed.
        if (overlay != null || activity.isFinishing() || activity.isDestroyed()) return;
        overlay = new LinearLayout(activity);
        overlay.setOrientation(LinearLayout.VERTICAL); overlay.setGravity(Gravity.CENTER);
        overlay.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Converts 24dp to pixels; for example, a density of 2.75 gives 66.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        overlay.setPadding(padding, padding, padding, padding);
        overlay.setBackgroundColor(Color.rgb(247, 245, 240));
        TextView title = text("راه\u200cاندازی برنامه کامل نشد", 21); overlay.addView(title);
        overlay.addView(text("WEBVIEW_UPDATE_REQUIRED".equals(code) ? "Android System WebView و Chrome را به\u200cروز کنید و برنامه را دوباره باز کنید." : "می\u200cتوانید دوباره تلاش کنید یا فعلاً دادبان را در مرورگر باز کنید. کد زیر را برای پشتیبانی بفرستید.", 16));
        String version = "unknown";
        try { version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; } catch (Exception ignored) {}
        TextView diagnostic = text(code + "\nApp " + version + " | WebView " + webViewMajor() + "\nBuild " + build + "\nJS " + scriptError, 13);
        diagnostic.setTextDirection(TextView.TEXT_DIRECTION_LTR); diagnostic.setTextIsSelectable(true); overlay.addView(diagnostic);
        // Retry clears the panel and the error, reloads the page and re-arms the timer. The
        // onPageStarted re-arm replaces this one.
        Button retry = new Button(activity); retry.setText("تلاش دوباره"); retry.setOnClickListener(v -> { dismiss(); scriptError = "none"; bridge.getWebView().reload(); arm(); }); overlay.addView(retry);
        // Does nothing when there is no server URL or no app can open it, and the panel stays in
        // either case.
        Button browser = new Button(activity); browser.setText("ادامه در مرورگر"); browser.setOnClickListener(v -> { String url = bridge.getServerUrl(); if (url != null) { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {} } }); overlay.addView(browser);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView text(String value, int size) { TextView v = new TextView(activity); v.setText(value); v.setTextSize(size); v.setTextColor(Color.rgb(32, 62, 53)); v.setGravity(Gravity.CENTER); v.setPadding(0, 12, 0, 12); return v; }
    /**
     * Clearing the field allows show() to build a new panel later.
     */
    private void dismiss() { if (overlay != null) { ((ViewGroup) overlay.getParent()).removeView(overlay); overlay = null; } }
    /**
     * Cancels the pending check and any not-responding fallback. The installed clients stay in
     * place.
     */
    void stop() { handler.removeCallbacksAndMessages(null); }
}
