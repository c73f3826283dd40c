package app.tracking;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts tracking events as JSON to one URL.
 */
public class TrackingClient {

    private final String url;
    private final Map<String, String> headers;

    /**
     * @param url     the endpoint
     * @param headers extra request headers, or null
     */
    public TrackingClient(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    /**
     * Sends the event and returns whether the server accepted it (a 2xx answer).
     *
     * @throws IOException when the server cannot be reached
     */
    public boolean send(TrackingEvent event) throws IOException {
        // The body is built before the connection opens, so a serialisation failure leaves no
        // connection to close.
        final byte[] body = new Gson().toJson(event).getBytes(StandardCharsets.UTF_8);
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Waits 10 s to connect and 30 s to read. A timeout surfaces as an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            // Sends a Content-Length and streams without buffering. Writing more or fewer than
            // body.length bytes fails the request.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            final int status = connection.getResponseCode();
            // For status 400 and above the body is on the error stream, which can be null. It is
            // closed unread, since only the status decides the result.
            final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.close();
            }
            return status >= 200 && status < 300;
        } finally {
            // Runs on every path, including a thrown IOException.
            connection.disconnect();
        }
    }
}
