// Stand-in for the content proxy (CProxy), which serves the game's content through a local proxy.
// It keeps whether it is set up and whether it runs; it serves nothing.
package jp.obtarel.cproxy;

import android.content.Context;

public class CProxyManager {
    private static boolean initialized = false;
    private static boolean running = false;

    private CProxyManager() {
    }

    public static void initialize(Context context, String contentDir, String whiteListedURL,
                                  boolean bindsLocalhost, String remoteBaseURL, String prefix,
                                  String manifestURL) {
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
    }
}
