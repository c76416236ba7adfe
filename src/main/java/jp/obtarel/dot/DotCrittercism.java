/*
 * Every call to the Crittercism agent depends on one static flag that enable sets. The class also
 * builds breadcrumb text: entry and exit marks named after the calling method, and copies of log
 * lines from the nested Log.
 */
package jp.obtarel.dot;

import android.content.Context;

import com.crittercism.app.Crittercism;

// This app's wrapper around the Crittercism agent. Nothing is sent to Crittercism unless enable was
// given an app id; logging through the nested Log works either way.
public class DotCrittercism {

    /**
     * Set only after initialize returns and never cleared, so it stays on for the rest of the
     * process.
     */
    private static boolean enabled = false;

    private DotCrittercism() {
    }

    // A null or empty app id leaves crash reporting off.
    public static void enable(Context context, String appId) {
        if (appId == null || appId.isEmpty()) {
            return;
        }

        Crittercism.initialize(context, appId);
        enabled = true;
    }

    public static void enterFunction() {
        // The stack walk in callerName runs only while reporting is on.
        if (enabled) {
            Crittercism.leaveBreadcrumb("enter " + callerName());
        }
    }

    public static void exitFunction() {
        if (enabled) {
            Crittercism.leaveBreadcrumb("exit " + callerName());
        }
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        if (enabled) {
            Crittercism.leaveBreadcrumb(breadcrumb);
        }
    }

    // "Class.method" of the frame that called into this class, e.g. "Dot.onCreate".
    private static String callerName() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int last = -1;

        // The caller is the frame just outside the outermost frame of this class.
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getClassName().startsWith(DotCrittercism.class.getName())) {
                // startsWith also matches nested classes such as DotCrittercism$Log. E.g. a stack
                // of getStackTrace, callerName, enterFunction, Dot.onCreate gives last 2 and frame
                // 3, "Dot.onCreate".
                last = i;
            }
        }

        if (last < 0 || last + 1 >= stack.length) {
            return "unknown";
        }

        String className = stack[last + 1].getClassName();
        String method = stack[last + 1].getMethodName();

        // Robolectric renames instrumented methods to "$$robo$$<class>$<method>".
        if (method.startsWith("$$robo$$")) {
            // E.g. "$$robo$$Dot$onCreate" becomes "onCreate".
            method = method.substring(method.lastIndexOf('$') + 1);
        }

        // Only the simple class name is kept, with any $ suffix: an anonymous class in Dot shows
        // as "Dot$1".
        return className.substring(className.lastIndexOf('.') + 1) + "." + method;
    }

    // Logs through android.util.Log and leaves "tag: msg" as a breadcrumb.
    public static class Log {

        private Log() {
        }

        public static void i(String tag, String msg) {
            android.util.Log.i(tag, msg);
            // The line always goes to android.util.Log; leaveBreadcrumb passes it on only while
            // reporting is on.
            leaveBreadcrumb(tag + ": " + msg);
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(tag, msg);
            leaveBreadcrumb(tag + ": " + msg);
        }

        public static void w(String tag, String msg) {
            android.util.Log.w(tag, msg);
            leaveBreadcrumb(tag + ": " + msg);
        }

        public static void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
            leaveBreadcrumb(tag + ": " + msg);
        }
    }
}
