/*
 * Drives ArContentLoader.handleArObject directly with one hand-built object of each content type
 * and compares the script the WebView last evaluated. Because no server is reached, the serverUrl
 * given here is never fetched. The expected scripts pin the conversions: positions scale by 0.032
 * (100 becomes 3.2, -25 becomes -0.8) and colour channels divide by 255 (51 becomes 0.2). Each
 * test also pins the defaults used for absent properties and the index 4 that ends every script.
 */
package app.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each AR object type, through handleArObject, and the script that the WebView is handed for it. */
@RunWith(RobolectricTestRunner.class)
public class ArContentLoaderTest {

    private WebView webView;
    private ArContentLoader loader;

    @Before
    public void createLoader() {
        // The same plain Activity serves as both context arguments of the loader.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        loader = new ArContentLoader("demo", "http://localhost/", webView, activity, activity);
    }

    /** Builds an object of the type with the given property name/value pairs and returns the script. */
    private String build(int type, String... properties) throws JSONException {
        JSONArray array = new JSONArray();
        // Arguments alternate name and value, so an odd count throws at properties[i + 1].
        for (int i = 0; i < properties.length; i += 2) {
            array.put(new JSONObject().put("property_name", properties[i]).put("property_value", properties[i + 1]));
        }
        // The index 4 passed here comes back as the last argument of every expected script.
        loader.handleArObject(new JSONObject().put("ar_content_id", "7").put("ar_content_type_id", type)
                .put("ar_property", array), 4);
        // The script is evaluated only after the main looper runs, so without idle() the last
        // script would be stale or null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void videoJoinsUrlsAndSendsTheKeyColourOnlyForAlphaVideo() throws JSONException {
        // Scale 1,2,3 yields 2.0, the middle value; the two "url" entries are joined with a comma.
        // With "fullscreen" set to "true", the expected fullscreen flag is 0.
        String[] video = {"url", "a.mp4", "url", "b.mp4", "position", "100,50,-25", "scale", "1,2,3",
                "autoPlay", "1", "fullscreen", "true", "alphaColor", "255,0,51", "alpha", "1"};
        assertEquals("javascript: buildVideoPlayer(\"a.mp4,b.mp4\",2.0,3.2,1.6,-0.8, 1, 0, 1,1.0,0.0,0.2, \"\", 4)",
                build(1, video));

        // With alpha 0, the alpha flag and all three key-colour channels come out as zero,
        // although alphaColor is still set.
        video[video.length - 1] = "0";
        assertEquals("javascript: buildVideoPlayer(\"a.mp4,b.mp4\",2.0,3.2,1.6,-0.8, 1, 0, 0,0.0,0.0,0.0, \"\", 4)",
                build(1, video));
    }

    @Test
    public void youtubeTakesTheVideoIdFromShortEmbedAndWatchLinks() throws JSONException {
        // The id is cut before "?t=30", and the thumbnail URL has its slashes escaped as "\/".
        // With no "fullscreen" property, the flag is 0.
        assertEquals("javascript: buildVideoPlayerYoutube(\"https:\\/\\/img.youtube.com\\/vi\\/abc123\\/hqdefault.jpg\","
                        + "1.5,0.0,3.2,0.0, 1, 0, \"abc123\", 4)",
                build(2, "url", "https://youtu.be/abc123?t=30", "scale", "1,1.5,1", "position", "0,100,0", "autoPlay", "1"));
        assertEquals("javascript: buildVideoPlayerYoutube(\"https:\\/\\/img.youtube.com\\/vi\\/xyz789\\/hqdefault.jpg\","
                        + "0.0,0.0,0.0,0.0, 0, 1, \"xyz789\", 4)",
                build(2, "url", "https://www.youtube.com/embed/xyz789", "fullscreen", "1"));
        // The id comes from the v parameter even when it is not the first query parameter; absent
        // autoPlay and fullscreen give 0.
        assertEquals("javascript: buildVideoPlayerYoutube(\"https:\\/\\/img.youtube.com\\/vi\\/def456\\/hqdefault.jpg\","
                        + "0.0,0.0,0.0,0.0, 0, 0, \"def456\", 4)",
                build(2, "url", "https://www.youtube.com/watch?list=L1&v=def456"));
    }

    @Test
    public void types3And5BuildA360Button() throws JSONException {
        String[] button = {"url", "hall.jpg", "scale", "1,2,1", "position", "0,0,100", "fullscreen", "1"};
        // Types 3 and 5 must produce this identical script, with position 0,0,100 ending up as 3.2
        // in the last coordinate.
        String expected = "javascript: build360Button(\"hall.jpg\",2.0,0.0,0.0,3.2,1,4)";
        assertEquals(expected, build(3, button));
        webView.evaluateJavascript("", null); // clears the last script, so the next one is type 5's own
        assertEquals(expected, build(5, button));
    }

    @Test
    public void slideshowSendsTheJoinedImages() throws JSONException {
        assertEquals("javascript: buildImageSlideShow(\"1.jpg,2.jpg\",2.0,0.0,-1.6,0.0,1, 4)",
                build(4, "url", "1.jpg", "url", "2.jpg", "scale", "1,2,1", "position", "0,-50,0", "autoPlay", "1"));
    }

    @Test
    public void modelTakesTheLargestScaleAndIsUnrotatedByDefault() throws JSONException {
        // Scale 1,3,2 gives 3.0, the largest value; with no rotationQuaternion the rotation
        // defaults to 0,0,0,1.
        assertEquals("javascript: build3DModel( \"chair.glb\", 3.0, 0.0, 0.0, 0.8, 0.0, 0.0, 0.0, 1.0, 4 )",
                build(6, "url", "chair.glb", "scale", "1,3,2", "position", "0,0,25"));
        // A given quaternion passes through unchanged, and absent scale and position become zeros.
        assertEquals("javascript: build3DModel( \"chair.glb\", 0.0, 0.0, 0.0, 0.0, 0.0, 0.5, 0.0, 0.5, 4 )",
                build(6, "url", "chair.glb", "rotationQuaternion", "0,0.5,0,0.5"));
    }

    @Test
    public void customButtonFallsBackToDefaultsAndEscapesItsText() throws JSONException {
        // Scale -2 shows up as 2.0; the colours, the "Call" text and button type 1 are the
        // defaults used when those properties are absent.
        assertEquals("javascript: buildCustomButton(\"\",2.0,0.0,0.0,0.0, \"Call\", \"#3A9BE2\", \"#FFFFFF\", 1, \"\", 4)",
                build(7, "scale", "1,-2,1"));
        // Quotes in buttonText reach the script escaped, so they cannot end the JavaScript string
        // early.
        assertEquals("javascript: buildCustomButton(\"+15550100\",0.0,0.0,0.0,0.0, \"Say \\\"hi\\\"\", \"#000000\", "
                        + "\"#E2553A\", 2, \"site.html\", 4)",
                build(7, "buttonData", "+15550100", "buttonText", "Say \"hi\"", "buttonColor", "#000000",
                        "textColor", "#E2553A", "buttonTypeId", "2", "url", "site.html"));
    }

    @Test
    public void audioAndGifSendTheirUrl() throws JSONException {
        assertEquals("javascript: buildAudioPlayer(\"a.mp3\",0.5,0.8,0.8,0.0,1,4)",
                build(8, "url", "a.mp3", "scale", "1,0.5,1", "position", "25,25,0", "autoPlay", "1"));
        // The GIF call has no autoPlay argument, even though one is supplied.
        assertEquals("javascript: buildGIF(\"w.gif\",1.0,-0.8,0.8,0.0,4)",
                build(9, "url", "w.gif", "scale", "1,1,1", "position", "-25,25,0", "autoPlay", "1"));
    }

    @Test
    public void unknownTypeAndMissingPropertiesBuildNothing() throws JSONException {
        // Type 10 has no builder, so no script is evaluated.
        assertNull(build(10, "url", "a.mp4"));
        // An object without "ar_property" must build nothing and must not throw.
        loader.handleArObject(new JSONObject().put("ar_content_id", "7").put("ar_content_type_id", 1), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }
}
