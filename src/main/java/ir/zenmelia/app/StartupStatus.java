package ir.zenmelia.app;

final class StartupStatus {
    static String classify(int webViewMajor, boolean waiting, boolean runtimeReady) {
        // A major version of 0 means it could not be read from the user agent.
        if (webViewMajor > 0 && webViewMajor < 111) return "WEBVIEW_UPDATE_REQUIRED";
        // No waiting status on the page counts as started, whatever runtimeReady says.
        if (!waiting) return "READY";
        return runtimeReady ? "SESSION_CHECK_PENDING" : "SCRIPTS_NOT_STARTED";
    }
}
