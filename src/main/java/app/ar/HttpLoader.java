package app.ar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends an HTTP GET off the UI thread and hands the handler the response body when the status is
 * 200, or the failure otherwise.
 */
public class HttpLoader {

    public void get(String url, ArContentResponseHandler handler) {
        // Each call starts its own thread, so the handler's methods never run on the UI thread.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    int status = connection.getResponseCode();
                    // Only 200 counts; 204 and other 2xx statuses also go to onFailure.
                    if (status != HttpURLConnection.HTTP_OK) {
                        handler.onFailure("HTTP " + status + " for " + url);
                        return;
                    }
                    try (InputStream in = connection.getInputStream()) {
                        handler.onSuccess(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // A malformed URL also lands here, since MalformedURLException is an IOException.
                handler.onFailure(e + " for " + url);
            }
        }).start();
    }
}
