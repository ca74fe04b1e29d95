/*
 * Fetches the AR content for one content id from a server, then turns each AR object's property
 * list into a JavaScript call that builds that object inside a WebView scene. loadContent builds
 * the request URL from serverUrl, contentId and the device's ANDROID_ID, and hands the reply to
 * ArContentResponseHandler together with the caller's ContentListener. handleArObject takes one
 * object, reads its numeric content type and dispatches to one builder. Each builder walks the
 * object's "ar_property" array of name/value pairs and keeps the values its page function needs.
 * It then posts the call through activity.runOnUiThread, where webView.evaluateJavascript runs it,
 * so the activity and webView given to the constructor are shared by every builder.
 */
package app.ar;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the inputs for one content request plus the Android handles the builders need; every field
 * is public and non-final, so a caller can replace any of them between calls.
 */
public class ArContentLoader {

    /**
     * Log tag for the request and builder logs; the alpha-colour debug lines use their own fixed
     * "PropertyLoader" tag instead.
     */
    public String tag = "LoaderARContent";
    /**
     * Inserted as a path segment between the fixed endpoint path and the device id when
     * loadContent builds its URL.
     */
    public String contentId;
    /**
     * Prefix of the request URL; loadContent appends the endpoint path directly with no separator,
     * so the value needs its own trailing "/".
     */
    public String serverUrl;
    /**
     * Target of every evaluateJavascript call; it is touched only inside runOnUiThread blocks,
     * because WebView methods have to run on the UI thread.
     */
    public WebView webView;
    /**
     * Used only to reach the ContentResolver for the ANDROID_ID lookup.
     */
    public Context context;
    /**
     * Null until loadContent runs; each call replaces it with a new HttpLoader.
     */
    public HttpLoader loader;
    /**
     * Supplies runOnUiThread, which every builder uses to move its JavaScript call onto the UI
     * thread from whatever thread parsed the properties.
     */
    public Activity activity;

    /**
     * Only stores the references; no request is sent and no script runs until loadContent or a
     * builder is called.
     */
    public ArContentLoader(String contentId, String serverUrl, WebView webView, Context context, Activity activity) {
        this.contentId = contentId;
        this.serverUrl = serverUrl;
        this.webView = webView;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Starts the content request; results reach the caller only through contentListener, by way of
     * the response handler.
     */
    public void loadContent(ContentListener contentListener) {
        // Reads the device's ANDROID_ID from secure settings so the server receives it as the last
        // path segment.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A fresh HttpLoader per call, kept in the field so it stays reachable from this instance
        // after the method returns.
        loader = new HttpLoader();
        // With serverUrl "S/", contentId "42" and device id "D" this gives
        // "S/unitear_app/get_ar_content_new/42/D"; a null contentId or id would appear as the text
        // "null" through string concatenation.
        String url = serverUrl + "unitear_app/get_ar_content_new/" + contentId + "/" + androidId;
        // The logged URL includes the device id as its last segment.
        Log.d(tag, url);
        // The handler is built from this instance and the listener, so it holds both the builders'
        // owner and the caller's callback.
        loader.get(url, new ArContentResponseHandler(this, contentListener));
    }

    /**
     * Builds a video player: sends the joined url, the Y scale, the scaled position, the autoplay
     * and fullscreen flags, and the alpha colour when the alpha flag is set, together with ar_id,
     * to the page's buildVideoPlayer function.
     */
    public final void startVideoPlayer(JSONObject object, int ar_id, int ar_type) throws JSONException {
        // A missing "ar_property" array throws JSONException out of the method before anything is
        // posted; handleArObject catches and prints it.
        JSONArray properties = object.getJSONArray("ar_property");

        // Defaults used when a property is absent: empty url, zeroed vectors and scale, both flags
        // off and a black alpha colour.
        String url = "";
        float[] pos = new float[]{0f, 0f, 0f};
        float[] rot = new float[]{0f, 0f, 0f};
        float[] rotQ = new float[]{0f, 0f, 0f, 0f};
        float[] scale = new float[]{0f, 0f, 0f};
        int autoplay = 0;
        float alphaR = 0f;
        float alphaG = 0f;
        float alphaB = 0f;
        boolean isAlphaVideo = false;
        int fullscreen = 0;

        // Properties are applied in array order, so a repeated name overrides its earlier value,
        // except "url", whose values accumulate.
        for (int i = 0; i < properties.length(); i++) {
            try {
                // getJSONObject and getString throw JSONException for a non-object entry or a
                // missing "property_name" or "property_value"; the catch below prints it and the
                // loop moves on to the next entry.
                JSONObject property = properties.getJSONObject(i);
                String property_name = property.getString("property_name");

                // Names outside the listed cases match no case and are ignored.
                switch (property_name) {
                    case "url":
                        // Several "url" entries are joined with commas: "a.mp4" then "b.mp4" give
                        // "a.mp4,b.mp4"; the first one replaces the empty default without a
                        // leading comma.
                        url = url.equals("") ? property.getString("property_value") : url + "," + property.getString("property_value");
                        break;
                    case "autoPlay":
                        // Only the exact string "1" turns a flag on; "true", " 1" or "2" all give
                        // 0.
                        autoplay = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "fullscreen":
                        fullscreen = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "position":
                        String[] pos_data = property.getString("property_value").split(",");
                        // Expects at least three comma-separated numbers and multiplies each by
                        // 0.032, so "100,50,-25" becomes 3.2, 1.6, -0.8; fewer parts or a
                        // non-number throw an unchecked exception that the JSONException catch
                        // below does not stop.
                        pos = new float[]{Float.parseFloat(pos_data[0]) * .032F, Float.parseFloat(pos_data[1]) * .032F, Float.parseFloat(pos_data[2]) * .032F};
                        break;
                    case "rotation":
                        String[] rot_data = property.getString("property_value").split(",");
                        rot = new float[]{Float.parseFloat(rot_data[0]), Float.parseFloat(rot_data[1]), Float.parseFloat(rot_data[2])};
                        break;

                    case "rotationQuaternion":
                        String[] rotQ_data = property.getString("property_value").split(",");
                        // Needs four comma-separated numbers, taken in the order given.
                        rotQ = new float[]{Float.parseFloat(rotQ_data[0]), Float.parseFloat(rotQ_data[1]), Float.parseFloat(rotQ_data[2]), Float.parseFloat(rotQ_data[3])};
                        break;

                    case "scale":
                        String[] scale_data = property.getString("property_value").split(",");
                        // Three numbers are read, but of these only the Y component is sent by
                        // this builder.
                        scale = new float[]{Float.parseFloat(scale_data[0]), Float.parseFloat(scale_data[1]), Float.parseFloat(scale_data[2])};
                        break;

                    case "buttonData":
                        String buttonData = property.getString("property_value");
                        break;

                    case "buttonText":
                        String buttonText = property.getString("property_value");
                        break;

                    case "buttonColor":
                        String buttonColor = property.getString("property_value");
                        break;

                    case "textColor":
                        String textColor = property.getString("property_value");
                        break;

                    case "buttonTypeId":
                        int buttonTypeId = Integer.parseInt(property.getString("property_value"));
                        break;

                    case "alpha":
                        // Only sets the flag; the colour comes from "alphaColor" and is kept or
                        // cleared after the loop, so the two properties may arrive in either
                        // order.
                        isAlphaVideo = "1".equals(property.getString("property_value"));
                        break;

                    case "alphaColor":
                        // Takes the first three comma-separated channel values on the 0–255 scale
                        // and divides each by 255, so "0,255,128" gives 0, 1 and about 0.502.
                        String[] alphaColor = property.getString("property_value").split(",");
                        Log.d("PropertyLoader", "AlphaVideoColor " + property.getString("property_value") + "   " + Float.parseFloat(alphaColor[0]) / 255 + ", " + Float.parseFloat(alphaColor[1]) / 255 + ", "
                                + Float.parseFloat(alphaColor[2]) / 255);
                        // The division is repeated here after the log line; the stored values are
                        // the ones sent to the page.
                        alphaR = Float.parseFloat(alphaColor[0]) / 255.0f;
                        alphaG = Float.parseFloat(alphaColor[1]) / 255.0f;
                        alphaB = Float.parseFloat(alphaColor[2]) / 255.0f;
                        break;
                }

            } catch (JSONException e) {
                // Only JSONException is caught, so one malformed entry is skipped while the rest
                // of the list still applies.
                e.printStackTrace();
            }
        }
        // Runs after the whole list is read, so the outcome doesn't depend on where "alpha" and
        // "alphaColor" sit in the array.
        int alpha = 0;
        // Without an alpha flag of "1" the colour is forced back to black and alpha 0 is sent, so
        // an "alphaColor" on its own has no effect.
        if (isAlphaVideo) {
            alpha = 1;
        } else {
            alpha = 0;
            alphaR = 0;
            alphaG = 0;
            alphaB = 0;
        }

        // Only the Y component of scale reaches the page; with no "scale" property it stays 0.
        float scaleY = scale[1];

        // The lambda can capture only effectively final locals, and these variables are reassigned
        // in the loop, so each gets a single-assignment copy; scaleY and ar_id are never
        // reassigned and are captured as they are.
        String finalUrl = url;
        float[] finalPos = pos;
        int finalAutoplay = autoplay;
        int finalFullscreen = fullscreen;
        int finalAlpha = alpha;
        float finalAlphaR = alphaR;
        float finalAlphaG = alphaG;
        float finalAlphaB = alphaB;
        // runOnUiThread runs the block at once when already on the UI thread and otherwise queues
        // it, so the method may return before the script runs.
        activity.runOnUiThread(() -> {
            // JSONObject.quote wraps the url in double quotes and escapes quotes, backslashes and
            // control characters, so it lands in the script as a valid string literal; numbers are
            // appended in Java's float formatting, for example 3.2 as "3.2".
            String js = "javascript: buildVideoPlayer(" + JSONObject.quote(finalUrl) + "," + scaleY
                    + "," + finalPos[0]
                    + "," + finalPos[1]
                    + "," + finalPos[2]
                    + ", " + finalAutoplay
                    + ", " + finalFullscreen
                    + ", " + finalAlpha
                    + "," + finalAlphaR
                    + "," + finalAlphaG
                    + "," + finalAlphaB
                    + ", " + "\"\""
                    + ", " + ar_id
                    + ")";
            // Logs the full script text, which is the quickest way to see exactly what the page
            // received.
            Log.d(tag, "startVideoPlayerBabylon  " + js);
            // A null callback discards whatever the page function returns.
            webView.evaluateJavascript(js, null);

        });
    }

    /**
     * Same property parsing as startVideoPlayer, but only the url, Y scale, position and autoplay
     * flag are sent, with ar_id, to the page's buildImageSlideShow; a comma-joined url goes over
     * as one quoted string.
     */
    public final void buildImageSlideShow2(JSONObject object, int ar_id, int ar_type) throws JSONException {
        JSONArray properties = object.getJSONArray("ar_property");

        String url = "";
        float[] pos = new float[]{0f, 0f, 0f};
        float[] rot = new float[]{0f, 0f, 0f};
        float[] rotQ = new float[]{0f, 0f, 0f, 0f};
        float[] scale = new float[]{0f, 0f, 0f};
        int autoplay = 0;
        float alphaR = 0f;
        float alphaG = 0f;
        float alphaB = 0f;
        boolean isAlphaVideo = false;
        int fullscreen = 0;

        // Same per-entry rules as in startVideoPlayer: later duplicates win, urls accumulate, and
        // a JSONException only skips the one entry.
        for (int i = 0; i < properties.length(); i++) {
            try {
                JSONObject property = properties.getJSONObject(i);
                String property_name = property.getString("property_name");

                switch (property_name) {
                    case "url":
                        url = url.equals("") ? property.getString("property_value") : url + "," + property.getString("property_value");
                        break;
                    case "autoPlay":
                        autoplay = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "fullscreen":
                        fullscreen = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "position":
                        String[] pos_data = property.getString("property_value").split(",");
                        pos = new float[]{Float.parseFloat(pos_data[0]) * .032F, Float.parseFloat(pos_data[1]) * .032F, Float.parseFloat(pos_data[2]) * .032F};
                        break;
                    case "rotation":
                        String[] rot_data = property.getString("property_value").split(",");
                        rot = new float[]{Float.parseFloat(rot_data[0]), Float.parseFloat(rot_data[1]), Float.parseFloat(rot_data[2])};
                        break;

                    case "rotationQuaternion":
                        String[] rotQ_data = property.getString("property_value").split(",");
                        rotQ = new float[]{Float.parseFloat(rotQ_data[0]), Float.parseFloat(rotQ_data[1]), Float.parseFloat(rotQ_data[2]), Float.parseFloat(rotQ_data[3])};
                        break;

                    case "scale":
                        String[] scale_data = property.getString("property_value").split(",");
                        scale = new float[]{Float.parseFloat(scale_data[0]), Float.parseFloat(scale_data[1]), Float.parseFloat(scale_data[2])};
                        break;

                    case "buttonData":
                        String buttonData = property.getString("property_value");
                        break;

                    case "buttonText":
                        String buttonText = property.getString("property_value");
                        break;

                    case "buttonColor":
                        String buttonColor = property.getString("property_value");
                        break;

                    case "textColor":
                        String textColor = property.getString("property_value");
                        break;

                    case "buttonTypeId":
                        int buttonTypeId = Integer.parseInt(property.getString("property_value"));
                        break;

                    case "alpha":
                        isAlphaVideo = "1".equals(property.getString("property_value"));
                        break;

                    case "alphaColor":
                        String[] alphaColor = property.getString("property_value").split(",");
                        Log.d("PropertyLoader", "AlphaVideoColor " + property.getString("property_value") + "   " + Float.parseFloat(alphaColor[0]) / 255 + ", " + Float.parseFloat(alphaColor[1]) / 255 + ", "
                                + Float.parseFloat(alphaColor[2]) / 255);
                        alphaR = Float.parseFloat(alphaColor[0]) / 255.0f;
                        alphaG = Float.parseFloat(alphaColor[1]) / 255.0f;
                        alphaB = Float.parseFloat(alphaColor[2]) / 255.0f;
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A negative Y scale passes through unchanged here, unlike buildCustomButton2, which takes
        // its absolute value.
        float scaleY = scale[1];

        // Copies for lambda capture, for the same reason as in startVideoPlayer.
        String finalUrl = url;
        float[] finalPos = pos;
        int finalAutoplay = autoplay;
        activity.runOnUiThread(() -> {
            // Argument order is url, scale, x, y, z, autoplay, ar_id; the page function receives
            // them positionally in that order.
            String js = "javascript: buildImageSlideShow(" + JSONObject.quote(finalUrl) + "," + scaleY
                    + "," + finalPos[0]
                    + "," + finalPos[1]
                    + "," + finalPos[2]
                    + "," + finalAutoplay
                    + ", " + ar_id
                    + ")";
            Log.d(tag, "buildImageSlideShow  " + js);
            webView.evaluateJavascript(js, null);
        });
    }

    /**
     * Parses the same property set and sends url, Y scale, position, the autoplay flag and ar_id
     * to the page's buildAudioPlayer.
     */
    public final void buildAudioPlayer2(JSONObject object, int ar_id, int ar_type) throws JSONException {
        JSONArray properties = object.getJSONArray("ar_property");

        String url = "";
        float[] pos = new float[]{0f, 0f, 0f};
        float[] rot = new float[]{0f, 0f, 0f};
        float[] rotQ = new float[]{0f, 0f, 0f, 0f};
        float[] scale = new float[]{0f, 0f, 0f};
        int autoplay = 0;
        float alphaR = 0f;
        float alphaG = 0f;
        float alphaB = 0f;
        boolean isAlphaVideo = false;
        int fullscreen = 0;

        // Same parsing loop and failure rules as the other builders; a bad number in any property,
        // used or not, still throws out of the method.
        for (int i = 0; i < properties.length(); i++) {
            try {
                JSONObject property = properties.getJSONObject(i);
                String property_name = property.getString("property_name");

                switch (property_name) {
                    case "url":
                        url = url.equals("") ? property.getString("property_value") : url + "," + property.getString("property_value");
                        break;
                    case "autoPlay":
                        autoplay = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "fullscreen":
                        fullscreen = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "position":
                        String[] pos_data = property.getString("property_value").split(",");
                        pos = new float[]{Float.parseFloat(pos_data[0]) * .032F, Float.parseFloat(pos_data[1]) * .032F, Float.parseFloat(pos_data[2]) * .032F};
                        break;
                    case "rotation":
                        String[] rot_data = property.getString("property_value").split(",");
                        rot = new float[]{Float.parseFloat(rot_data[0]), Float.parseFloat(rot_data[1]), Float.parseFloat(rot_data[2])};
                        break;

                    case "rotationQuaternion":
                        String[] rotQ_data = property.getString("property_value").split(",");
                        rotQ = new float[]{Float.parseFloat(rotQ_data[0]), Float.parseFloat(rotQ_data[1]), Float.parseFloat(rotQ_data[2]), Float.parseFloat(rotQ_data[3])};
                        break;

                    case "scale":
                        String[] scale_data = property.getString("property_value").split(",");
                        scale = new float[]{Float.parseFloat(scale_data[0]), Float.parseFloat(scale_data[1]), Float.parseFloat(scale_data[2])};
                        break;

                    case "buttonData":
                        String buttonData = property.getString("property_value");
                        break;

                    case "buttonText":
                        String buttonText = property.getString("property_value");
                        break;

                    case "buttonColor":
                        String buttonColor = property.getString("property_value");
                        break;

                    case "textColor":
                        String textColor = property.getString("property_value");
                        break;

                    case "buttonTypeId":
                        int buttonTypeId = Integer.parseInt(property.getString("property_value"));
                        break;

                    case "alpha":
                        isAlphaVideo = "1".equals(property.getString("property_value"));
                        break;

                    case "alphaColor":
                        String[] alphaColor = property.getString("property_value").split(",");
                        Log.d("PropertyLoader", "AlphaVideoColor " + property.getString("property_value") + "   " + Float.parseFloat(alphaColor[0]) / 255 + ", " + Float.parseFloat(alphaColor[1]) / 255 + ", "
                                + Float.parseFloat(alphaColor[2]) / 255);
                        alphaR = Float.parseFloat(alphaColor[0]) / 255.0f;
                        alphaG = Float.parseFloat(alphaColor[1]) / 255.0f;
                        alphaB = Float.parseFloat(alphaColor[2]) / 255.0f;
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Stays 0 without a "scale" property, as in the other builders.
        float scaleY = scale[1];

        String finalUrl = url;
        float[] finalPos = pos;
        int finalAutoplay = autoplay;
        activity.runOnUiThread(() -> {
            // Same argument order as the slideshow call; only the function name differs.
            String js = "javascript: buildAudioPlayer(" + JSONObject.quote(finalUrl) + "," + scaleY
                    + "," + finalPos[0]
                    + "," + finalPos[1]
                    + "," + finalPos[2]
                    + "," + finalAutoplay
                    + "," + ar_id
                    + ")";
            Log.d(tag, "buildAudioPlayer  " + js);
            webView.evaluateJavascript(js, null);
        });
    }

    /**
     * Sends only url, Y scale, position and ar_id to the page's buildGIF, with no autoplay or
     * fullscreen flag.
     */
    public final void buildGif(JSONObject object, int ar_id, int ar_type) throws JSONException {
        JSONArray properties = object.getJSONArray("ar_property");

        String url = "";
        float[] pos = new float[]{0f, 0f, 0f};
        float[] rot = new float[]{0f, 0f, 0f};
        float[] rotQ = new float[]{0f, 0f, 0f, 0f};
        float[] scale = new float[]{0f, 0f, 0f};
        int autoplay = 0;
        float alphaR = 0f;
        float alphaG = 0f;
        float alphaB = 0f;
        boolean isAlphaVideo = false;
        int fullscreen = 0;

        // Same parsing loop and failure rules as the other builders.
        for (int i = 0; i < properties.length(); i++) {
            try {
                JSONObject property = properties.getJSONObject(i);
                String property_name = property.getString("property_name");

                switch (property_name) {
                    case "url":
                        url = url.equals("") ? property.getString("property_value") : url + "," + property.getString("property_value");
                        break;
                    case "autoPlay":
                        autoplay = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "fullscreen":
                        fullscreen = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "position":
                        String[] pos_data = property.getString("property_value").split(",");
                        pos = new float[]{Float.parseFloat(pos_data[0]) * .032F, Float.parseFloat(pos_data[1]) * .032F, Float.parseFloat(pos_data[2]) * .032F};
                        break;
                    case "rotation":
                        String[] rot_data = property.getString("property_value").split(",");
                        rot = new float[]{Float.parseFloat(rot_data[0]), Float.parseFloat(rot_data[1]), Float.parseFloat(rot_data[2])};
                        break;

                    case "rotationQuaternion":
                        String[] rotQ_data = property.getString("property_value").split(",");
                        rotQ = new float[]{Float.parseFloat(rotQ_data[0]), Float.parseFloat(rotQ_data[1]), Float.parseFloat(rotQ_data[2]), Float.parseFloat(rotQ_data[3])};
                        break;

                    case "scale":
                        String[] scale_data = property.getString("property_value").split(",");
                        scale = new float[]{Float.parseFloat(scale_data[0]), Float.parseFloat(scale_data[1]), Float.parseFloat(scale_data[2])};
                        break;

                    case "buttonData":
                        String buttonData = property.getString("property_value");
                        break;

                    case "buttonText":
                        String buttonText = property.getString("property_value");
                        break;

                    case "buttonColor":
                        String buttonColor = property.getString("property_value");
                        break;

                    case "textColor":
                        String textColor = property.getString("property_value");
                        break;

                    case "buttonTypeId":
                        int buttonTypeId = Integer.parseInt(property.getString("property_value"));
                        break;

                    case "alpha":
                        isAlphaVideo = "1".equals(property.getString("property_value"));
                        break;

                    case "alphaColor":
                        String[] alphaColor = property.getString("property_value").split(",");
                        Log.d("PropertyLoader", "AlphaVideoColor " + property.getString("property_value") + "   " + Float.parseFloat(alphaColor[0]) / 255 + ", " + Float.parseFloat(alphaColor[1]) / 255 + ", "
                                + Float.parseFloat(alphaColor[2]) / 255);
                        alphaR = Float.parseFloat(alphaColor[0]) / 255.0f;
                        alphaG = Float.parseFloat(alphaColor[1]) / 255.0f;
                        alphaB = Float.parseFloat(alphaColor[2]) / 255.0f;
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        float scaleY = scale[1];

        String finalUrl = url;
        float[] finalPos = pos;
        activity.runOnUiThread(() -> {
            // The shortest builder call: the quoted url followed by four numbers and the id.
            String js = "javascript: buildGIF(" + JSONObject.quote(finalUrl) + "," + scaleY
                    + "," + finalPos[0]
                    + "," + finalPos[1]
                    + "," + finalPos[2]
                    + "," + ar_id
                    + ")";
            Log.d(tag, "buildGIF  " + js);
            webView.evaluateJavascript(js, null);
        });
    }

    // objects
    public final void load3DModel(JSONObject object, int ar_id, int ar_type) throws JSONException {
        // Parses the same property list for a 3D model and hands url, a single uniform scale,
        // position and rotation quaternion to build3DModel2 instead of posting directly.
        JSONArray properties = object.getJSONArray("ar_property");

        String url = "";
        float[] pos = new float[]{0f, 0f, 0f};
        float[] rot = new float[]{0f, 0f, 0f};
        // The default is the identity quaternion, with the w component last as (0, 0, 0, 1), so a
        // model without a "rotationQuaternion" property appears unrotated; the property's four
        // values replace it in the order given.
        float[] rotQ = new float[]{0f, 0f, 0f, 1f};
        float[] scale = new float[]{0f, 0f, 0f};
        int autoplay = 0;
        float alphaR = 0f;
        float alphaG = 0f;
        float alphaB = 0f;
        boolean isAlphaVideo = false;
        int fullscreen = 0;

        // Same parsing loop and failure rules as the other builders; here the rotation quaternion
        // parsed inside it is also sent.
        for (int i = 0; i < properties.length(); i++) {
            try {
                JSONObject property = properties.getJSONObject(i);
                String property_name = property.getString("property_name");

                switch (property_name) {
                    case "url":
                        url = url.equals("") ? property.getString("property_value") : url + "," + property.getString("property_value");
                        break;
                    case "autoPlay":
                        autoplay = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "fullscreen":
                        fullscreen = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "position":
                        String[] pos_data = property.getString("property_value").split(",");
                        pos = new float[]{Float.parseFloat(pos_data[0]) * .032F, Float.parseFloat(pos_data[1]) * .032F, Float.parseFloat(pos_data[2]) * .032F};
                        break;
                    case "rotation":
                        String[] rot_data = property.getString("property_value").split(",");
                        rot = new float[]{Float.parseFloat(rot_data[0]), Float.parseFloat(rot_data[1]), Float.parseFloat(rot_data[2])};
                        break;

                    case "rotationQuaternion":
                        String[] rotQ_data = property.getString("property_value").split(",");
                        rotQ = new float[]{Float.parseFloat(rotQ_data[0]), Float.parseFloat(rotQ_data[1]), Float.parseFloat(rotQ_data[2]), Float.parseFloat(rotQ_data[3])};
                        break;

                    case "scale":
                        String[] scale_data = property.getString("property_value").split(",");
                        scale = new float[]{Float.parseFloat(scale_data[0]), Float.parseFloat(scale_data[1]), Float.parseFloat(scale_data[2])};
                        break;

                    case "buttonData":
                        String buttonData = property.getString("property_value");
                        break;

                    case "buttonText":
                        String buttonText = property.getString("property_value");
                        break;

                    case "buttonColor":
                        String buttonColor = property.getString("property_value");
                        break;

                    case "textColor":
                        String textColor = property.getString("property_value");
                        break;

                    case "buttonTypeId":
                        int buttonTypeId = Integer.parseInt(property.getString("property_value"));
                        break;

                    case "alpha":
                        isAlphaVideo = "1".equals(property.getString("property_value"));
                        break;

                    case "alphaColor":
                        String[] alphaColor = property.getString("property_value").split(",");
                        Log.d("PropertyLoader", "AlphaVideoColor " + property.getString("property_value") + "   " + Float.parseFloat(alphaColor[0]) / 255 + ", " + Float.parseFloat(alphaColor[1]) / 255 + ", "
                                + Float.parseFloat(alphaColor[2]) / 255);
                        alphaR = Float.parseFloat(alphaColor[0]) / 255.0f;
                        alphaG = Float.parseFloat(alphaColor[1]) / 255.0f;
                        alphaB = Float.parseFloat(alphaColor[2]) / 255.0f;
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The largest of the three scale components becomes one uniform scale: "1,3,2" gives 3 and
        // "-5,-1,-2" gives -1; with no "scale" property all are 0 and so is the result.
        float maxScale = Math.max(Math.max(scale[0], scale[1]), scale[2]);

        Log.d(tag, "load3Dmodel scale " + maxScale);
        // The only builder that goes through a separate method, and build3DModel2 is public, so
        // the same call can be made with values from elsewhere.
        build3DModel2(url, maxScale, pos, rotQ, ar_id);

    }

    /**
     * Posts one build3DModel call with the quoted url, the scale, position x, y, z, the quaternion
     * components in array order and ar_id; pos needs at least three entries and rotQ four.
     */
    public void build3DModel2(String url, float scale, float[] pos, float[] rotQ, int ar_id) {
        // The arrays are read inside the lambda, so changes a caller makes to pos or rotQ before
        // the UI thread runs the block show up in the script.
        activity.runOnUiThread(() -> {
            String js = "javascript: build3DModel( "
                    + JSONObject.quote(url)
                    + ", " + scale
                    + ", " + pos[0]
                    + ", " + pos[1]
                    + ", " + pos[2]
                    + ", " + rotQ[0]
                    + ", " + rotQ[1]
                    + ", " + rotQ[2]
                    + ", " + rotQ[3]
                    + ", " + ar_id
                    + " )";
            // The log line is written on the UI thread, right before evaluation.
            Log.d(tag, "load3DModelBabylon  " + js);
            webView.evaluateJavascript(js, null);

        });
    }

    // buttons
    public final void build360Button2(JSONObject object, int ar_id, int ar_type) throws JSONException {
        // Serves both content types 3 and 5 from handleArObject; sends url, Y scale, position, the
        // fullscreen flag and ar_id to the page's build360Button.
        JSONArray properties = object.getJSONArray("ar_property");

        String url = "";
        float[] pos = new float[]{0f, 0f, 0f};
        float[] rot = new float[]{0f, 0f, 0f};
        float[] rotQ = new float[]{0f, 0f, 0f, 0f};
        float[] scale = new float[]{0f, 0f, 0f};
        int autoplay = 0;
        float alphaR = 0f;
        float alphaG = 0f;
        float alphaB = 0f;
        boolean isAlphaVideo = false;
        int fullscreen = 0;

        // Same parsing loop and failure rules as the other builders.
        for (int i = 0; i < properties.length(); i++) {
            try {
                JSONObject property = properties.getJSONObject(i);
                String property_name = property.getString("property_name");

                switch (property_name) {
                    case "url":
                        url = url.equals("") ? property.getString("property_value") : url + "," + property.getString("property_value");
                        break;
                    case "autoPlay":
                        autoplay = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "fullscreen":
                        fullscreen = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "position":
                        String[] pos_data = property.getString("property_value").split(",");
                        pos = new float[]{Float.parseFloat(pos_data[0]) * .032F, Float.parseFloat(pos_data[1]) * .032F, Float.parseFloat(pos_data[2]) * .032F};
                        break;
                    case "rotation":
                        String[] rot_data = property.getString("property_value").split(",");
                        rot = new float[]{Float.parseFloat(rot_data[0]), Float.parseFloat(rot_data[1]), Float.parseFloat(rot_data[2])};
                        break;

                    case "rotationQuaternion":
                        String[] rotQ_data = property.getString("property_value").split(",");
                        rotQ = new float[]{Float.parseFloat(rotQ_data[0]), Float.parseFloat(rotQ_data[1]), Float.parseFloat(rotQ_data[2]), Float.parseFloat(rotQ_data[3])};
                        break;

                    case "scale":
                        String[] scale_data = property.getString("property_value").split(",");
                        scale = new float[]{Float.parseFloat(scale_data[0]), Float.parseFloat(scale_data[1]), Float.parseFloat(scale_data[2])};
                        break;

                    case "buttonData":
                        String buttonData = property.getString("property_value");
                        break;

                    case "buttonText":
                        String buttonText = property.getString("property_value");
                        break;

                    case "buttonColor":
                        String buttonColor = property.getString("property_value");
                        break;

                    case "textColor":
                        String textColor = property.getString("property_value");
                        break;

                    case "buttonTypeId":
                        int buttonTypeId = Integer.parseInt(property.getString("property_value"));
                        break;

                    case "alpha":
                        isAlphaVideo = "1".equals(property.getString("property_value"));
                        break;

                    case "alphaColor":
                        String[] alphaColor = property.getString("property_value").split(",");
                        Log.d("PropertyLoader", "AlphaVideoColor " + property.getString("property_value") + "   " + Float.parseFloat(alphaColor[0]) / 255 + ", " + Float.parseFloat(alphaColor[1]) / 255 + ", "
                                + Float.parseFloat(alphaColor[2]) / 255);
                        alphaR = Float.parseFloat(alphaColor[0]) / 255.0f;
                        alphaG = Float.parseFloat(alphaColor[1]) / 255.0f;
                        alphaB = Float.parseFloat(alphaColor[2]) / 255.0f;
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        float scaleY = scale[1];

        String finalUrl = url;
        float[] finalPos = pos;
        // Fullscreen is the only flag this call carries; autoplay is not sent.
        int finalFullscreen = fullscreen;
        activity.runOnUiThread(() -> {
            String js = "javascript: build360Button(" + JSONObject.quote(finalUrl) + "," + scaleY
                    + "," + finalPos[0]
                    + "," + finalPos[1]
                    + "," + finalPos[2]
                    + "," + finalFullscreen
                    + "," + ar_id
                    + ")";
            Log.d(tag, "build360Button  " + js);
            webView.evaluateJavascript(js, null);
        });
    }

    /**
     * Builds a custom button: unlike the other builders it keeps the button properties and sends
     * them, with the url, to the page's buildCustomButton.
     */
    public final void buildCustomButton2(JSONObject object, int ar_id, int ar_type) throws JSONException {
        JSONArray properties = object.getJSONArray("ar_property");

        String url = "";
        float[] pos = new float[]{0f, 0f, 0f};
        float[] rot = new float[]{0f, 0f, 0f};
        float[] rotQ = new float[]{0f, 0f, 0f, 0f};
        float[] scale = new float[]{0f, 0f, 0f};
        // These defaults are what the page receives for any button property the server leaves out,
        // so a bare button still gets a label, colours and a type.
        String buttonData = "";
        String buttonText = "Call";
        String buttonColor = "#3A9BE2";
        String textColor = "#FFFFFF";
        int buttonTypeId = 1;
        int autoplay = 0;
        float alphaR = 0f;
        float alphaG = 0f;
        float alphaB = 0f;
        boolean isAlphaVideo = false;
        int fullscreen = 0;

        // Same parsing loop as the other builders, except that the button cases here assign to the
        // outer variables declared above.
        for (int i = 0; i < properties.length(); i++) {
            try {
                JSONObject property = properties.getJSONObject(i);
                String property_name = property.getString("property_name");

                switch (property_name) {
                    case "url":
                        url = url.equals("") ? property.getString("property_value") : url + "," + property.getString("property_value");
                        break;
                    case "autoPlay":
                        autoplay = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "fullscreen":
                        fullscreen = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "position":
                        String[] pos_data = property.getString("property_value").split(",");
                        pos = new float[]{Float.parseFloat(pos_data[0]) * .032F, Float.parseFloat(pos_data[1]) * .032F, Float.parseFloat(pos_data[2]) * .032F};
                        break;
                    case "rotation":
                        String[] rot_data = property.getString("property_value").split(",");
                        rot = new float[]{Float.parseFloat(rot_data[0]), Float.parseFloat(rot_data[1]), Float.parseFloat(rot_data[2])};
                        break;

                    case "rotationQuaternion":
                        String[] rotQ_data = property.getString("property_value").split(",");
                        rotQ = new float[]{Float.parseFloat(rotQ_data[0]), Float.parseFloat(rotQ_data[1]), Float.parseFloat(rotQ_data[2]), Float.parseFloat(rotQ_data[3])};
                        break;

                    case "scale":
                        String[] scale_data = property.getString("property_value").split(",");
                        scale = new float[]{Float.parseFloat(scale_data[0]), Float.parseFloat(scale_data[1]), Float.parseFloat(scale_data[2])};
                        break;

                    case "buttonData":
                        // String values are taken as sent; no check is made that colours are valid
                        // hex codes.
                        buttonData = property.getString("property_value");
                        break;

                    case "buttonText":
                        buttonText = property.getString("property_value");
                        break;

                    case "buttonColor":
                        buttonColor = property.getString("property_value");
                        break;

                    case "textColor":
                        textColor = property.getString("property_value");
                        break;

                    case "buttonTypeId":
                        // A non-integer value throws NumberFormatException, which passes the
                        // per-entry catch and leaves the method without posting anything.
                        buttonTypeId = Integer.parseInt(property.getString("property_value"));
                        break;

                    case "alpha":
                        isAlphaVideo = "1".equals(property.getString("property_value"));
                        break;

                    case "alphaColor":
                        String[] alphaColor = property.getString("property_value").split(",");
                        Log.d("PropertyLoader", "AlphaVideoColor " + property.getString("property_value") + "   " + Float.parseFloat(alphaColor[0]) / 255 + ", " + Float.parseFloat(alphaColor[1]) / 255 + ", "
                                + Float.parseFloat(alphaColor[2]) / 255);
                        alphaR = Float.parseFloat(alphaColor[0]) / 255.0f;
                        alphaG = Float.parseFloat(alphaColor[1]) / 255.0f;
                        alphaB = Float.parseFloat(alphaColor[2]) / 255.0f;
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The absolute value is used, so a Y scale of -2 is sent as 2; a missing scale still gives
        // 0.
        float scaleY = Math.abs(scale[1]);

        // Single-assignment copies for lambda capture, since each of these is reassigned in the
        // loop.
        String finalButtonData = buttonData;
        float[] finalPos = pos;
        String finalButtonText = buttonText;
        String finalButtonColor = buttonColor;
        String finalTextColor = textColor;
        int finalButtonTypeId = buttonTypeId;
        String finalUrl = url;
        activity.runOnUiThread(() -> {
            // Argument order: button data, scale, x, y, z, text, button colour, text colour, type
            // id, url, ar_id; every string argument goes through JSONObject.quote, so commas or
            // quotes in the button text stay inside their literal.
            String js = "javascript: buildCustomButton(" + JSONObject.quote(finalButtonData) + "," + scaleY
                    + "," + finalPos[0]
                    + "," + finalPos[1]
                    + "," + finalPos[2]
                    + ", " + JSONObject.quote(finalButtonText)
                    + ", " + JSONObject.quote(finalButtonColor)
                    + ", " + JSONObject.quote(finalTextColor)
                    + ", " + finalButtonTypeId
                    + ", " + JSONObject.quote(finalUrl)
                    + ", " + ar_id
                    + ")";
            Log.d(tag, "buildCustomButton  " + js);
            webView.evaluateJavascript(js, null);
        });
    }

    /**
     * Plays a YouTube video: after the shared parsing it reduces the url property to a video id,
     * derives a thumbnail URL from that id and sends both, with Y scale, position, the autoplay
     * and fullscreen flags and ar_id, to the page's buildVideoPlayerYoutube.
     */
    public final void startYoutubePlayer(JSONObject object, int ar_id, int ar_type) throws JSONException {
        JSONArray properties = object.getJSONArray("ar_property");

        String url = "";
        float[] pos = new float[]{0f, 0f, 0f};
        float[] rot = new float[]{0f, 0f, 0f};
        float[] rotQ = new float[]{0f, 0f, 0f, 0f};
        float[] scale = new float[]{0f, 0f, 0f};
        int autoplay = 0;
        float alphaR = 0f;
        float alphaG = 0f;
        float alphaB = 0f;
        boolean isAlphaVideo = false;
        int fullscreen = 0;

        // Same parsing loop as the other builders; the accumulated url is then rewritten below
        // before anything is sent.
        for (int i = 0; i < properties.length(); i++) {
            try {
                JSONObject property = properties.getJSONObject(i);
                String property_name = property.getString("property_name");

                switch (property_name) {
                    case "url":
                        url = url.equals("") ? property.getString("property_value") : url + "," + property.getString("property_value");
                        break;
                    case "autoPlay":
                        autoplay = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "fullscreen":
                        fullscreen = "1".equals(property.getString("property_value")) ? 1 : 0;
                        break;
                    case "position":
                        String[] pos_data = property.getString("property_value").split(",");
                        pos = new float[]{Float.parseFloat(pos_data[0]) * .032F, Float.parseFloat(pos_data[1]) * .032F, Float.parseFloat(pos_data[2]) * .032F};
                        break;
                    case "rotation":
                        String[] rot_data = property.getString("property_value").split(",");
                        rot = new float[]{Float.parseFloat(rot_data[0]), Float.parseFloat(rot_data[1]), Float.parseFloat(rot_data[2])};
                        break;

                    case "rotationQuaternion":
                        String[] rotQ_data = property.getString("property_value").split(",");
                        rotQ = new float[]{Float.parseFloat(rotQ_data[0]), Float.parseFloat(rotQ_data[1]), Float.parseFloat(rotQ_data[2]), Float.parseFloat(rotQ_data[3])};
                        break;

                    case "scale":
                        String[] scale_data = property.getString("property_value").split(",");
                        scale = new float[]{Float.parseFloat(scale_data[0]), Float.parseFloat(scale_data[1]), Float.parseFloat(scale_data[2])};
                        break;

                    case "buttonData":
                        String buttonData = property.getString("property_value");
                        break;

                    case "buttonText":
                        String buttonText = property.getString("property_value");
                        break;

                    case "buttonColor":
                        String buttonColor = property.getString("property_value");
                        break;

                    case "textColor":
                        String textColor = property.getString("property_value");
                        break;

                    case "buttonTypeId":
                        int buttonTypeId = Integer.parseInt(property.getString("property_value"));
                        break;

                    case "alpha":
                        isAlphaVideo = "1".equals(property.getString("property_value"));
                        break;

                    case "alphaColor":
                        String[] alphaColor = property.getString("property_value").split(",");
                        Log.d("PropertyLoader", "AlphaVideoColor " + property.getString("property_value") + "   " + Float.parseFloat(alphaColor[0]) / 255 + ", " + Float.parseFloat(alphaColor[1]) / 255 + ", "
                                + Float.parseFloat(alphaColor[2]) / 255);
                        alphaR = Float.parseFloat(alphaColor[0]) / 255.0f;
                        alphaG = Float.parseFloat(alphaColor[1]) / 255.0f;
                        alphaB = Float.parseFloat(alphaColor[2]) / 255.0f;
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        float scaleY = scale[1];
        int alpha = 0;
        if (isAlphaVideo) {
            alpha = 1;
        } else {
            alpha = 0;
            alphaR = 0;
            alphaG = 0;
            alphaB = 0;
        }

        // A start time is dropped: only the part before the last "?t=" is kept, so a value like
        // "youtu.be/abc?t=30" becomes "youtu.be/abc"; a value without "?t=" passes through unchanged.
        url = url.contains("?t=") ? url.substring(0, url.lastIndexOf("?t=")) : url;

        // normalize to a youtube.com/watch?v= URL and read the video id from its query
        if (!url.contains("youtu")) {
            // A value without "youtu" anywhere is treated as a bare id, so "abc123" becomes
            // "youtube.com/watch?v=abc123" and goes through the same steps.
            url = "youtube.com/watch?v=" + url;
        }

        url = url.trim().replace("youtu.be/", "youtube.com/watch?v=").replace("www.youtube", "youtube").replace("youtube.com/embed/", "youtube.com/watch?v=").replace("/watch#", "/watch?");

        // Everything after the first "?" is the query; without any "?" the whole string is parsed
        // as one.
        String query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : url;
        HashMap<String, String> map = new HashMap<>();
        // Each "&"-separated piece is split on "=": "v=abc123&list=x" gives v to abc123 and list
        // to x; a later duplicate key replaces the earlier one.
        for (String param : query.split("&")) {
            String[] pair = param.split("=");
            // A piece that doesn't split into exactly two parts, such as "flag" or "a=b=c", is
            // stored with an empty value; backslashes are removed from values.
            map.put(pair[0], pair.length == 2 ? pair[1].replace("\\", "") : "");
        }

        String YOUTUBE_VIDEO_TOKEN = "?v=";
        // The URL is rebuilt from the "v" value alone, dropping every other parameter; a missing
        // "v" leaves an empty id.
        url = "https://youtube.com/watch?v=" + (map.get("v") != null ? map.get("v") : "");

        if (url == null)
            Log.e("YoutubeHelper", "ITS NOT A YOUTUBE URL");

        int start, end;
        // The id is everything after the last "?v=", which in the rebuilt string is exactly the
        // "v" value from the map.
        start = url.lastIndexOf(YOUTUBE_VIDEO_TOKEN) + YOUTUBE_VIDEO_TOKEN.length();
        end = url.length();
        // With "v=abc123" in the query this yields "abc123"; it is sent quoted as the player's
        // video id.
        String video_id = url.substring(start, end);

        String VIDEO_PIC_URL = "https://img.youtube.com/vi/", VIDEO_PIC_SUFFIX = "/hqdefault.jpg";
        // The thumbnail is the high-quality default image for that id on YouTube's image host; an
        // empty id still yields a URL, with an empty path segment.
        String thumbImageUrl = VIDEO_PIC_URL + video_id + VIDEO_PIC_SUFFIX;

        // Copies for lambda capture; the url itself isn't captured, because only the thumbnail and
        // id are sent.
        float[] finalPos = pos;
        int finalAutoplay = autoplay;
        int finalFullscreen = fullscreen;
        activity.runOnUiThread(() -> {
            // Argument order: thumbnail, scale, x, y, z, autoplay, fullscreen, video id, ar_id.
            String js = "javascript: buildVideoPlayerYoutube(" + JSONObject.quote(thumbImageUrl) + "," + scaleY
                    + "," + finalPos[0]
                    + "," + finalPos[1]
                    + "," + finalPos[2]
                    + ", " + finalAutoplay
                    + ", " + finalFullscreen
                    + ", " + JSONObject.quote(video_id)
                    + ", " + ar_id
                    + ")";
            Log.d(tag, "startVideoPlayerYoutubeBabylon  " + js);
            webView.evaluateJavascript(js, null);
        });
    }


    /**
     * Entry point for one AR object: reads its content id and numeric type, runs the matching
     * builder with the given ar_id, then logs the object. A JSONException from reading these
     * fields or from a builder's getJSONArray is caught and printed, which also skips the final
     * log.
     */
    public final void handleArObject(JSONObject object, int ar_id) {
        try {
            // Read only for the log line; a missing "ar_content_id" still aborts the whole object
            // before dispatch.
            String ar_content_id = object.getString("ar_content_id");
            // org.json's getInt also accepts a numeric string such as "6", so the type id may
            // arrive as text.
            int ar_type = object.getInt("ar_content_type_id");

            switch (ar_type) {
                // Type ids map to builders: 1 video, 2 YouTube, 3 and 5 the 360 button, 4
                // slideshow, 6 3D model, 7 custom button, 8 audio, 9 GIF.
                case 1:
                    startVideoPlayer(object, ar_id, ar_type);
                    break;
                case 2:
                    startYoutubePlayer(object, ar_id, ar_type);
                    break;
                case 3:
                    build360Button2(object, ar_id, ar_type);
                    break;
                case 4:
                    buildImageSlideShow2(object, ar_id, ar_type);
                    break;
                case 5:
                    build360Button2(object, ar_id, ar_type);
                    break;
                case 6:
                    load3DModel(object, ar_id, ar_type);
                    break;
                case 7:
                    buildCustomButton2(object, ar_id, ar_type);
                    break;
                case 8:
                    buildAudioPlayer2(object, ar_id, ar_type);
                    break;
                case 9:
                    buildGif(object, ar_id, ar_type);
                    break;

                // Unknown ids are only logged; nothing is sent to the page.
                default:
                    Log.d(tag, ar_type + " is not supported");
                    break;
            }

            // Runs right after the builder returns; off the UI thread this happens before the
            // posted script runs.
            Log.d(tag, "AR Object " + ar_content_id + " Type=" + ar_type);

        } catch (JSONException e) {
            // Unchecked exceptions from number parsing or short comma lists are not caught here
            // and reach the caller.
            e.printStackTrace();
        }
    }


    /**
     * Callback passed through loadContent to the response handler; it receives a single String.
     */
    public interface ContentListener {
        void onResult(String data);
    }

    /**
     * Same single-String callback shape as ContentListener but a separate type, so one can't be
     * passed where the other is expected.
     */
    public interface ResultListener {
        void onResult(String data);
    }
}
