/*
 * Base for the Robolectric tests that drive the app's plugins. Before each test it builds
 * MainActivity and takes the bridge's WebView. call() posts the JSON message the web app sends to
 * the androidBridge interface, then drains the main looper until a script carrying that callback
 * id is evaluated, and parses the reply out of it. Subclasses use activity, webView and CLIP.
 */
package de.melrivia.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric and calls its plugins the way the web app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The relative path resolves against the process's working directory, so the tests must run
     * from the module root to find the clip.
     */
    static final String CLIP = "file://" + new java.io.File("src/test/resources/clip.mkv").getAbsolutePath();

    MainActivity activity;
    WebView webView;
    /**
     * JUnit builds a new instance for each test, so ids start again at 1 in every test.
     */
    private int callbackId;

    @Before
    public void startApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.54";
        // This must come before buildActivity, because setup() runs onCreate, where the bridge and
        // its WebView are created.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a plugin call on the bridge and returns the reply that reaches the web side. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // options is inserted as is, so it must be a JSON object literal; plugin and method are
        // not escaped.
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // The wait is long because transcodes and probes resolve from other threads some time
        // after the post.
        long deadline = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < deadline) {
            // Resolved calls reach the WebView through main-thread tasks, so these must run before
            // a reply can appear.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // Keeps the text between the first '(' and the last ')', which is the JSON
                // argument of the evaluated call: "f({...})" gives "{...}".
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(20);
        }
        throw new AssertionError(plugin + "." + method + " gave no reply");
    }
}
