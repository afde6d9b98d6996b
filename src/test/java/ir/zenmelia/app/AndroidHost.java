/*
 * Supplies what the tests need from a device and from the page. As a shadow, it gives MainActivity
 * a ServiceWorkerController that does nothing. Its static helpers are used in order. launch drives
 * the launcher activity to its resumed state. call feeds a message into the bridge's JavaScript
 * interface and waits until the answer has been evaluated. startRequestedService turns the start
 * request the app recorded into a running service. startRequestedService only works after a call
 * such as syncSession has asked Android to start the service.
 */
package ir.zenmelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part that a device gives and Robolectric lacks: an installed WebView package, a
 * ServiceWorkerController (this class shadows it, named in robolectric.properties), and the
 * creation of a service that the app asked to start; and the page's part: its calls of a plugin.
 */
@Implements(ServiceWorkerController.class)
public class AndroidHost {
    /**
     * Every call returns a new controller. Its getServiceWorkerWebSettings gives null and its
     * setServiceWorkerClient ignores the client, so app code that reads the settings gets null.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    /** Starts the launcher activity as Android would, with an answered call id when one is given. */
    static ActivityController<MainActivity> launch(String answerCallId) {
        // Robolectric reports no installed WebView package on its own, so one is registered before
        // the activity is built and can read it.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // getLaunchIntentForPackage resolves the activity that the manifest declares as launcher,
        // so the test starts the same component Android would. It returns null when none resolves.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ir.zenmelia.app");
        if (answerCallId != null) intent.putExtra("answerCallId", answerCallId);
        // setup() runs create, start, postCreate, resume and visible, so the bridge and its
        // WebView exist when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The page's call of a plugin method; returns the script that the bridge answers it with. */
    static String call(Bridge bridge, String pluginId, String method, String options) throws InterruptedException {
        // The bridge registers its MessageHandler on the WebView under the name androidBridge, and
        // the shadow hands that object back so the test can post as the page would.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The message is built by plain concatenation. options is inserted raw and must already be
        // valid JSON, such as "{}". The callbackId is always "1".
        handler.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // The no-op runnable is queued on the bridge's task thread behind the plugin call. Once it
        // counts down, the earlier call has been dispatched.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        // The result of await is ignored, so after 10 s the method goes on and returns whatever
        // script was evaluated last.
        done.await(10, TimeUnit.SECONDS);
        // The plugin's reply is evaluated on the main thread. Idling the main looper runs that
        // post before the last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    /** Creates and starts the service that the app asked Android to start. */
    static ServiceController<CallNotificationService> startRequestedService() {
        // getNextStartedService takes the oldest start request still recorded and removes it. It
        // gives null if the app requested none.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) delivers the intent to onStartCommand with no flags and start id 1,
        // after create() has run onCreate.
        return Robolectric.buildService(CallNotificationService.class, intent).create().startCommand(0, 1);
    }
}
