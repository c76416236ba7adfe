/*
 * Keeps the application context in a static field so code without an activity can reach it, and
 * uses it to wipe the WebView's web storage both on disk and through WebStorage.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.webkit.WebStorage;

import java.io.File;

// Static access to the application for code that has no activity at hand.
public class PlatformBridge {

    // Set by Dot.onCreate to the application context.
    public static Context context;

    private PlatformBridge() {
    }

    // Clears the web storage the WebView keeps: the "localstorage" directory Dot gives it as its
    // database path, and whatever WebStorage holds.
    public static void storageClear() {
        if (context != null) {
            File dir = context.getDir("localstorage", Context.MODE_PRIVATE);

            deleteContents(dir);
        }

        WebStorage.getInstance().deleteAllData();
    }

    // Deletes everything inside dir, but keeps dir itself.
    private static void deleteContents(File dir) {
        // listFiles returns null when dir does not exist or is not a directory, and then there is
        // nothing to delete.
        File[] files = dir.listFiles();

        if (files == null) {
            return;
        }

        for (File file : files) {
            // Children are emptied first because File.delete fails on a non-empty directory; a
            // failed delete is only logged and the loop goes on with the next file.
            if (file.isDirectory()) {
                deleteContents(file);
            }

            if (!file.delete()) {
                DotCrittercism.Log.w("PlatformBridge", "could not delete " + file.getPath());
            }
        }
    }
}
