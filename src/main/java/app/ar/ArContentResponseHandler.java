package app.ar;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Takes the content server's response: a JSON array of AR objects, each built by the loader in
 * array order, after which the body text goes to the content listener.
 */
public class ArContentResponseHandler {

    public ArContentLoader loader;
    public ArContentLoader.ContentListener contentListener;

    public ArContentResponseHandler(ArContentLoader loader, ArContentLoader.ContentListener contentListener) {
        this.loader = loader;
        this.contentListener = contentListener;
    }

    /**
     * Runs on HttpLoader's worker thread. A body that is not a JSON array is only printed, and the
     * listener is not called.
     */
    public void onSuccess(String body) {
        try {
            JSONArray objects = new JSONArray(body);
            for (int i = 0; i < objects.length(); i++) {
                // A non-object element stops the loop, so earlier objects stay built and the
                // listener is never called.
                loader.handleArObject(objects.getJSONObject(i), i);
            }
            // Also reached for "[]", with nothing built.
            contentListener.onResult(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onFailure(String error) {
        Log.e(loader.tag, error);
    }
}
