package app.ar;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

/**
 * The screen the host starts: a WebView in which the AR content of the Intent's "contentId",
 * fetched from its "serverUrl" (ending with "/"), is built.
 */
public class ArActivity extends Activity {

    public String tag = "ArActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The loader drives this WebView with "javascript: build..." scripts, which need
        // JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        ArContentLoader contentLoader = new ArContentLoader(getIntent().getStringExtra("contentId"),
                getIntent().getStringExtra("serverUrl"), webView, this, this);
        // The result is only logged; the tests treat this "content " line as the end of loading.
        contentLoader.loadContent(data -> Log.d(tag, "content " + data));
    }
}
