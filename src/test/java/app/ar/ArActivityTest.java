/*
 * Checks the whole loading path through a launched ArActivity against a local ContentServer, from
 * Intent extras to the logs and WebView scripts. Each test starts a fresh server on its own
 * loopback port and stops it afterwards. It gets the activity's WebView, then polls ShadowLog
 * until the background HTTP thread has logged. It then drains the main looper and asserts on what
 * was logged and evaluated.
 */
package app.ar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The loading job as the app runs it: ArActivity, ArContentLoader and the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArActivityTest {

    /**
     * Recreated for every test, so no port or state carries over between tests.
     */
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Echoes every Log call to stdout, which makes a timed-out awaitLog easier to diagnose.
        ShadowLog.stream = System.out;
        server = ContentServer.start();
        // Gives Settings.Secure.ANDROID_ID a fixed value for code that reads it; ContentServer
        // only matches the path position where an id goes, not its value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @After
    public void stopServer() {
        // Zero means the server stops without waiting for exchanges still in progress.
        server.stop(0);
    }

    private WebView start(String contentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArActivity.class)
                .putExtra("contentId", contentId)
                .putExtra("serverUrl", ContentServer.url(server));
        // setup() runs onCreate, so the loader's request is already in flight when this returns.
        ArActivity activity = Robolectric.buildActivity(ArActivity.class, intent).setup().get();
        // onCreate passes the WebView to setContentView, so it is the only child of the content
        // frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Waits for the loader thread's first log line of that level under the tag, then runs the UI thread's queue. */
    private static String awaitLog(String tag, int type) throws InterruptedException {
        // 1000 tries of 10 ms each give the loader thread about ten seconds before the
        // AssertionError.
        for (int i = 0; i < 1000; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.type == type) {
                    // Work posted to the main looper by the time of the log runs here, before the
                    // caller asserts.
                    shadowOf(Looper.getMainLooper()).idle();
                    return item.msg;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing logged under " + tag);
    }

    @Test
    public void buildsEachObjectOfTheContentAndPassesTheBodyOn() throws Exception {
        WebView webView = start("demo");

        String body = new String(Files.readAllBytes(Paths.get("stubs/content/demo.json")), UTF_8);
        // ArActivity's listener logs "content " plus the body, so this matches only if the file's
        // text arrived unchanged.
        assertEquals("content " + body, awaitLog("ArActivity", Log.DEBUG));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        long scripts = ShadowLog.getLogsForTag("LoaderARContent").stream()
                .filter(item -> item.msg.contains("javascript: build")).count();
        // The number of build scripts logged for stubs/content/demo.json, one for each object
        // built from it.
        assertEquals(9, scripts);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("javascript: buildGIF("));
    }

    @Test
    public void unknownContentIdBuildsNothing() throws Exception {
        WebView webView = start("missing");

        // For a non-200 status HttpLoader reports "HTTP <status> for <url>", and the handler's
        // onFailure logs it as an error.
        assertTrue(awaitLog("LoaderARContent", Log.ERROR).startsWith("HTTP 404"));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // onFailure never calls the content listener, so ArActivity logs nothing.
        assertTrue(ShadowLog.getLogsForTag("ArActivity").isEmpty());
    }
}
