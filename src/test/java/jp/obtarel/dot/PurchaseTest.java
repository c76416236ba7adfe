package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.ralnevan.android.sphybrid.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;

import javax.net.ssl.SSLContext;

import jp.obtarel.platform.PlatformProxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Buying an item through sphybrid:///purchase_item and through nativefn:purchaseItem. */
public class PurchaseTest extends AppTestBase {
    private static final String PIC = "window.sphybrid.purchaseCallback.dispatchCompleteEvent";
    private static final String DWVC = "$.nativefn.callCallback";
    private static final String CREATE = "purchase/create_transaction";
    private HttpsServer fake;

    @After
    public void reset() {
        PlatformProxy.setPurchasesPaid(false);
        if (fake != null) {
            fake.stop(0);
        }
    }

    @Test
    public void paidPurchaseThroughSphybrid() throws Exception {
        launch();
        PlatformProxy.setPurchasesPaid(true);
        // The child count before buying is the baseline: the purchase adds one mask view and must
        // take it away again.
        int views = frame().getChildCount();
        // as navigate() does, but looks before the looper delivers the answers
        shadowWebView().getWebViewClient().shouldOverrideUrlLoading(webView(), sphybrid(CREATE));
        assertEquals("masked", views + 1, frame().getChildCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        JSONArray a = answer(PIC);
        // 7 is the cbid from the URL; a null second argument means no error.
        assertEquals(7, a.getInt(0));
        assertTrue(a.isNull(1));
        JSONObject result = new JSONObject(a.getString(3));
        assertTrue(result.getBoolean("success"));
        // itemData is billing_params as the URL carried it, percent-decoded.
        assertEquals("{\"item\":\"gem\"}", result.getString("itemData"));
        assertSettled(views);
    }

    @Test
    public void paidPurchaseThroughNativefn() throws Exception {
        launch();
        PlatformProxy.setPurchasesPaid(true);
        int views = frame().getChildCount();
        nativefn(purchaseItem(CREATE));
        JSONArray a = answer(DWVC);
        assertEquals(5, a.getInt(0));
        assertTrue(a.getJSONObject(1).isNull("err"));
        JSONObject result = new JSONObject(a.getJSONObject(1).getString("resultString"));
        // billing_params here is sent percent-encoded and comes back decoded as itemData.
        assertEquals("{\"item\":1}", result.getString("itemData"));
        assertSettled(views);
    }

    @Test
    public void unpaidIsCancelledOnBothChannelsAndBankOpens() throws Exception {
        launch();
        navigate(sphybrid(CREATE));
        // An unpaid purchase answers 10003 on the sphybrid route and again as err.errorCode on the
        // nativefn route.
        assertEquals(10003, answer(PIC).getInt(1));
        nativefn(purchaseItem(CREATE));
        assertEquals(10003, answer(DWVC).getJSONObject(1).getJSONObject("err").getInt("errorCode"));
        assertTrue(logs("PurchaseItemCommand", "canceled transation") > 0);
        assertTrue(logs("DotWebViewClient", "canceled transation") > 0);

        navigate("sphybrid:///show_bank_ui");
        assertTrue(logs("PlatformProxy", "bank screen shown") > 0);
    }

    @Test
    public void noNetworkFailsAtOnce() throws Exception {
        launch();
        int views = frame().getChildCount();
        shadowOf((ConnectivityManager) dot.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        navigate(sphybrid(CREATE));
        // No waiting is needed: with no active network the answer, 10002, is already loaded when
        // navigate returns.
        assertEquals(10002, args(lastUrl(), PIC).getInt(1));
        assertSettled(views);
        nativefn(purchaseItem(CREATE));
        assertEquals(10002, errorCode(args(lastUrl(), DWVC)));
        assertSettled(views);
    }

    @Test
    public void serverRefusalsFail() throws Exception {
        launch();
        int views = frame().getChildCount();
        server.stop();
        String host = AppConfig.getGameServer();
        // The fake server takes the game server's port, read after its first colon, so a server of
        // host:8443 gives 8443 and the app reaches it at the same address.
        fake = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(host.substring(host.indexOf(':') + 1))), 0);
        fake.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        // Each context plays one refusal: an explicit failure, a body that is not JSON, success
        // without a transactionId, and, for the real path, a close that fails.
        answer("/no/create", "{\"success\":false}");
        answer("/bad/create", "<html>busy</html>");
        answer("/noid/create", "{\"success\":true}");
        answer("/" + CREATE, "{\"success\":true,\"transactionId\":\"t1\"}");
        answer("/purchase/close_transaction", "{\"success\":false}");
        fake.start();
        navigate(sphybrid("no/create"));
        assertEquals(10002, answer(PIC).getInt(1));
        nativefn(purchaseItem("bad/create"));
        assertEquals(10002, errorCode(answer(DWVC)));
        // No transaction id: the platform answers an error.
        navigate(sphybrid("noid/create"));
        assertEquals(10002, answer(PIC).getInt(1));
        nativefn(purchaseItem("noid/create"));
        assertEquals(10002, errorCode(answer(DWVC)));
        // Now the create succeeds and the purchase is paid, so only the failing close_transaction
        // is left to turn the answer into 10002.
        PlatformProxy.setPurchasesPaid(true);
        navigate(sphybrid(CREATE));
        assertEquals(10002, answer(PIC).getInt(1));
        nativefn(purchaseItem(CREATE));
        assertEquals(10002, errorCode(answer(DWVC)));
        assertSettled(views);
    }

    private ViewGroup frame() {
        return (ViewGroup) webView().getParent();
    }

    private void assertSettled(int views) {
        assertEquals("mask removed", views, frame().getChildCount());
        assertFalse("dialog gone", ShadowDialog.getLatestDialog().isShowing());
    }

    private static String sphybrid(String create) throws Exception {
        return "sphybrid:///purchase_item#create_transaction_path=" + create
                + "&close_transaction_path=purchase/close_transaction&billing_params="
                + URLEncoder.encode("{\"item\":\"gem\"}", "UTF-8") + "&cbid=7";
    }

    private static String purchaseItem(String create) {
        return "purchaseItem{\"create_transaction_path\":\"" + create + "\",\"close_transaction_path\":"
                + "\"purchase/close_transaction\",\"billing_params\":\"%7B%22item%22%3A1%7D\",\"callback\":\"5\"}";
    }

    private void answer(String path, final String body) {
        fake.createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // The length is given in bytes, not chars, so the header matches what is written.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
    }

    /** Waits for the page's callback fn and reads its arguments. */
    private JSONArray answer(final String fn) throws Exception {
        waitUntil(new Condition() {
            public boolean holds() {
                return lastUrl().contains(fn + "(");
            }
        });
        // Parses the same URL the condition saw.
        return args(lastUrl(), fn);
    }

    private static int errorCode(JSONArray callCallbackArgs) throws Exception {
        return callCallbackArgs.getJSONObject(1).getJSONObject("err").getInt("errorCode");
    }

    /** The arguments of the javascript: call to fn, read as JavaScript reads them ('…' strings too). */
    private static JSONArray args(String url, String fn) throws Exception {
        assertTrue(url, url.startsWith("javascript:") && url.contains(fn + "("));
        // The text between fn( and the last ) becomes the body of a JSON array, so fn(7, null)
        // reads as [7, null].
        String s = url.substring(url.indexOf(fn + "(") + fn.length() + 1, url.lastIndexOf(')'));
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\'') {
                json.append(c);
                continue;
            }
            StringBuilder str = new StringBuilder();
            // A single-quoted JavaScript string is copied up to its closing quote, with a
            // backslash taking the next character as it stands, and is then written back in JSON
            // quotes: 'a\'b' becomes "a'b".
            while ((c = s.charAt(++i)) != '\'') {
                str.append(c == '\\' ? s.charAt(++i) : c);
            }
            json.append(JSONObject.quote(str.toString()));
        }
        return new JSONArray(json.append(']').toString());
    }
}
