/*
 * Launches the app once, with log output sent to standard output, and prints the URL the WebView
 * was given.
 */
package jp.obtarel.dot;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The start: `mvn -q test -Dtest=Start`. Boots the app against the game-server stand-in. */
public class Start extends AppTestBase {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        launch();
        System.out.println("WebView given: " + lastUrl());
    }
}
