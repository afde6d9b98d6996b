/*
 * Launches MainActivity under Robolectric and checks three things: its bridge holds both the
 * CallBridge and AppUpdate plugins, its web view was pointed at the expected start address, and
 * the launcher icon resolves by name.
 */
package ir.zenmelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsTheBridgeWithBothPlugins() {
        MainActivity activity = AndroidHost.launch(null).get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge);
        assertNotNull(bridge.getPlugin("CallBridge"));
        assertNotNull(bridge.getPlugin("AppUpdate"));
        // Robolectric's WebView shadow records the last URL given to loadUrl rather than fetching
        // it.
        assertEquals("https://app.example", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals("ic_launcher", activity.getResources().getResourceEntryName(R.mipmap.ic_launcher));
    }
}
