// Stand-in for the content proxy (CProxy), which serves the game's content through a local proxy.
// It keeps its settings and whether it runs; it serves nothing.
package jp.obtarel.cproxy;

import android.content.Context;

public class CProxyManager {
    private static boolean initialized = false;
    private static boolean running = false;

    private static Context context;
    private static String contentDir;
    private static String whiteListedURL;
    private static boolean bindsLocalhost;
    private static String remoteBaseURL;
    private static String prefix;
    private static String manifestURL;

    private CProxyManager() {
    }

    public static void initialize(Context context, String contentDir, String whiteListedURL,
                                  boolean bindsLocalhost, String remoteBaseURL, String prefix,
                                  String manifestURL) {
        CProxyManager.context = context;
        CProxyManager.contentDir = contentDir;
        CProxyManager.whiteListedURL = whiteListedURL;
        CProxyManager.bindsLocalhost = bindsLocalhost;
        CProxyManager.remoteBaseURL = remoteBaseURL;
        CProxyManager.prefix = prefix;
        CProxyManager.manifestURL = manifestURL;
        initialized = true;
    }

    // Starts only once initialized; before that (onStart runs before initialize) it does nothing.
    public static void start() {
        if (initialized) {
            running = true;
        }
    }

    public static boolean isRunning() {
        return running;
    }

    public static void lingerStop() {
        running = false;
    }

    public static void shutdown() {
        running = false;
        initialized = false;
        context = null;
        contentDir = null;
        whiteListedURL = null;
        bindsLocalhost = false;
        remoteBaseURL = null;
        prefix = null;
        manifestURL = null;
    }
}
