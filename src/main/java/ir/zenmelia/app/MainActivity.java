package ir.zenmelia.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Evaluates to true only when the page's hook exists and reports that it closed an overlay; a
     * missing hook or a thrown error gives false.
     */
    private static final String DISMISS_TOP_OVERLAY_JS =
            "(function(){try{return window.__zenmeliaDismissTopOverlay ? "
                    + "window.__zenmeliaDismissTopOverlay() === true : false;"
                    + "}catch(e){return false;}})()";
    private StartupMonitor startupMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ثبت پلاگین‌های بومی قبل از super.onCreate
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(CallBridgePlugin.class);

        super.onCreate(savedInstanceState);
        // Covers a cold start from the answer action: the id waits in preferences until JS calls
        // consumePendingAnswerCall.
        savePendingAnswerCall(getIntent());
        if (getBridge() != null) {
            startupMonitor = new StartupMonitor(this, getBridge());
            startupMonitor.start();
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge() == null ? null : getBridge().getWebView();
                if (webView == null) {
                    finish();
                    return;
                }
                // The callback receives the JSON-encoded result, so a true result may arrive
                // quoted; isTrue handles both forms.
                webView.evaluateJavascript(DISMISS_TOP_OVERLAY_JS, value -> {
                    if (isTrue(value)) {
                        return;
                    }
                    // Nothing was dismissed: go back in WebView history, or close the activity
                    // when there is none.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * وقتی اکتیویتی از قبل باز است، شناسه تماس در Intent جدید می‌آید. ذخیره آن اینجا
     * تضمین می‌کند که اگر WebView پس از resume کمی دیرتر آماده شود، «پاسخ» گم نشود.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this latest intent rather than the one that first launched the
        // activity.
        setIntent(intent);
        savePendingAnswerCall(intent);

        // zenmelia:nativeAnswerCall — WebView حاضر مستقیماً رویداد را دریافت می‌کند و مقدار
        // ذخیره‌شده حذف می‌شود تا consumePendingAnswerCall آن را دوباره تحویل ندهد.
        String answerId = intent.getStringExtra("answerCallId");
        if (answerId != null && !answerId.isEmpty() && getBridge() != null) {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                // The id is embedded in a single-quoted JS string, so only letters, digits, '_'
                // and '-' are kept, e.g. "ab'c" becomes "abc".
                String safe = answerId.replaceAll("[^a-zA-Z0-9_-]", "");
                // The pending copy is removed once a WebView exists to receive the event, and
                // stored again when the page had not finished loading, for consumePendingAnswerCall.
                getSharedPreferences(CallNotificationService.PREFS_NAME, MODE_PRIVATE)
                    .edit().remove("pending_answer_call_id").apply();
                wv.post(() -> wv.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('zenmelia:nativeAnswerCall',"
                    + "{detail:{callSessionId:'" + safe + "'}}));document.readyState==='complete'",
                    value -> { if (!isTrue(value)) savePendingAnswerCall(intent); }
                ));
            }
        }
    }

    private void savePendingAnswerCall(Intent intent) {
        if (intent == null) return;
        String answerId = intent.getStringExtra("answerCallId");
        if (answerId != null && !answerId.isEmpty()) {
            getSharedPreferences(CallNotificationService.PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString("pending_answer_call_id", answerId)
                .apply();
        }
    }

    @Override
    public void onDestroy() {
        if (startupMonitor != null) startupMonitor.stop();
        super.onDestroy();
    }

    private static boolean isTrue(String value) {
        if (value == null) return false;
        String normalized = value.trim();
        // Accepts both true and "true"; anything else, including null, counts as false.
        if (normalized.length() >= 2 && normalized.charAt(0) == '"' && normalized.endsWith("\"")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        return "true".equals(normalized);
    }
}
