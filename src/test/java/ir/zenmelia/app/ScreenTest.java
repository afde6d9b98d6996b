/*
 * Tests MainActivity's screen with the test playing the page. The activity evaluates scripts in
 * its WebView, and the test answers the callback of the most recent script through ShadowWebView.
 * Covered here: back navigation, an answer-call intent reaching a running or cold-started
 * activity, and the watchdog that probes the page 20 s after it starts loading and shows a
 * diagnostic panel. The fields launch a new activity for every test, since JUnit builds a new
 * instance per test method. Because answer() reaches only the latest callback, each answer must
 * follow the script it belongs to before the app evaluates another.
 */
package ir.zenmelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity's screen; the page's part is answering what the app evaluates. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final ActivityController<MainActivity> controller = AndroidHost.launch(null);
    private final MainActivity activity = controller.get();
    private final WebView webView = activity.getBridge().getWebView();
    private final ShadowWebView page = shadowOf(webView);

    /** The page's answer to the last script that the app evaluated. */
    private void answer(String value) {
        // Values arrive as evaluateJavascript gives them, as JSON text. A string result therefore
        // comes quoted, as in "\"true\"".
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    private void back(String pageAnswer) {
        // The back press goes to the activity's callback, which asks the page to close its top
        // overlay before deciding anything.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.getLastEvaluatedJavascript().contains("window.__zenmeliaDismissTopOverlay()"));
        answer(pageAnswer);
    }

    @Test
    public void backClosesAnOverlayThenGoesBackThenFinishes() {
        page.setCanGoBack(true);
        // Both the boolean true and the string "true" count as an overlay closed. Neither leads to
        // goBack or to finishing.
        back("true");
        back("\"true\"");
        assertEquals(0, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // When no overlay was closed, the WebView goes back if it has history. Once there is none,
        // the activity finishes.
        back("false");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        page.setCanGoBack(false);
        back("false");
        assertTrue(activity.isFinishing());
    }

    private String answerWhileRunning(String pageLoaded) {
        // onNewIntent receives an id with a quote, a parenthesis and a semicolon. The dispatched
        // script keeps only letters, digits, '-' and '_', so "ab'c);x-1_2" becomes 'abcx-1_2'.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("answerCallId", "ab'c);x-1_2"));
        shadowOf(Looper.getMainLooper()).idle();
        // The script dispatches the event and ends with the readyState test. Its value is the
        // page's answer to whether it was loaded.
        assertEquals("window.dispatchEvent(new CustomEvent('zenmelia:nativeAnswerCall',"
                + "{detail:{callSessionId:'abcx-1_2'}}));document.readyState==='complete'", page.getLastEvaluatedJavascript());
        answer(pageLoaded);
        // Reads the id left in the preferences for later pickup, or null when none was left.
        return activity.getSharedPreferences(CallNotificationService.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("pending_answer_call_id", null);
    }

    @Test
    public void answerWhileRunningDispatchesTheSanitisedIdAndLeavesNothingPending() {
        assertNull(answerWhileRunning("true"));
        // A page still loading has no listener yet: the id waits for consumePendingAnswerCall.
        assertEquals("ab'c);x-1_2", answerWhileRunning("false"));
    }

    @Test
    public void coldStartAnswerIsHandedToThePageOnce() throws Exception {
        // The answerCallId extra is given at launch, before the page has loaded, so the activity
        // keeps it for CallBridge.
        MainActivity coldStarted = AndroidHost.launch("call-7").get();
        String first = AndroidHost.call(coldStarted.getBridge(), "CallBridge", "consumePendingAnswerCall", "{}");
        assertTrue(first, first.contains("\"data\":{\"callSessionId\":\"call-7\"}"));
        String second = AndroidHost.call(coldStarted.getBridge(), "CallBridge", "consumePendingAnswerCall", "{}");
        // The second consume returns an empty string, so the first consume cleared the id.
        assertTrue(second, second.contains("\"data\":{\"callSessionId\":\"\"}"));
    }

    /** A page starts loading; 20 s later the watchdog probes it, and the page gives its answer. */
    private void probe(String state) {
        // The callback is compared by identity to tell whether the app evaluated any new script.
        ValueCallback<String> before = page.getLastEvaluatedJavascriptCallback();
        page.getWebViewClient().onPageStarted(webView, "https://app.example/", null);
        // Looper time advances without real waiting. At 19 s nothing has been evaluated, and at 20
        // s the watchdog's probe has been.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertSame(before, page.getLastEvaluatedJavascriptCallback());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(before, page.getLastEvaluatedJavascriptCallback());
        assertTrue(page.getLastEvaluatedJavascript().contains("JSON.stringify({waiting:waiting"));
        // The probe returns a JSON.stringify result, so its answer is a quoted JSON string. With
        // null the page never answers.
        if (state != null) answer(JSONObject.quote(state));
    }

    /** The diagnostic panel, or null when none shows: the last view over the content. */
    private ViewGroup overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        // The panel is taken to be a LinearLayout placed last over the content. Any other last
        // child means no panel.
        return last instanceof LinearLayout ? (ViewGroup) last : null;
    }

    /** The diagnostic panel's text, or null when none shows. */
    private String panel() {
        // Child 2 of the panel holds its text. The tests click child 3 to reload and child 4 to
        // open a browser.
        return overlay() == null ? null : ((TextView) overlay().getChildAt(2)).getText().toString();
    }

    private void click(int child) {
        overlay().getChildAt(child).performClick();
    }

    @Test
    public void watchdogShowsThePanelUnlessThePageIsReady() {
        // With no waiting, offline or pageError flag set, no panel shows, even though ready is
        // false.
        probe("{\"waiting\":false,\"ready\":false,\"offline\":false,\"pageError\":false,\"build\":\"b1\"}");
        assertNull(panel());

        probe("{\"waiting\":true,\"ready\":false,\"build\":\"b1\"}");
        // The first line is the status code, followed by the app and WebView versions. The text
        // ends with the page's build and "JS none".
        assertTrue(panel(), panel().startsWith("SCRIPTS_NOT_STARTED\nApp 1.0.0 | WebView "));
        assertTrue(panel(), panel().endsWith("\nBuild b1\nJS none"));
        // A new page start removes any panel already shown.
        page.getWebViewClient().onPageStarted(webView, "https://app.example/", null);
        assertNull(panel());

        probe("{\"waiting\":false,\"offline\":true}");
        assertTrue(panel(), panel().startsWith("PAGE_LOAD_FAILED\n"));
        click(3);
        // The reload button reloads the WebView once and removes the panel.
        assertEquals(1, page.getReloadInvocations());
        assertNull(panel());

        probe("{\"waiting\":false,\"pageError\":true}");
        assertTrue(panel(), panel().startsWith("PAGE_SCRIPT_ERROR\n"));
        click(4);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser button opens the app's URL, with no trailing slash, through ACTION_VIEW.
        assertEquals("https://app.example", browser.getDataString());
    }

    @Test
    public void watchdogReportsAPageThatDoesNotAnswer() {
        probe(null);
        assertNull(panel());
        // An unanswered probe shows no panel at first. Within 3 more seconds it shows
        // WEBVIEW_NOT_RESPONDING.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(panel(), panel().startsWith("WEBVIEW_NOT_RESPONDING\n"));
    }

    @Test
    public void classifyRules() {
        // With the flags false and true, 110 gives WEBVIEW_UPDATE_REQUIRED. With both flags false,
        // 111 and 0 give READY. 0 with both flags true gives SESSION_CHECK_PENDING, and 120 with
        // true and false gives SCRIPTS_NOT_STARTED.
        assertEquals("WEBVIEW_UPDATE_REQUIRED", StartupStatus.classify(110, false, true));
        assertEquals("READY", StartupStatus.classify(111, false, false));
        assertEquals("READY", StartupStatus.classify(0, false, false));
        assertEquals("SESSION_CHECK_PENDING", StartupStatus.classify(0, true, true));
        assertEquals("SCRIPTS_NOT_STARTED", StartupStatus.classify(120, true, false));
    }
}
