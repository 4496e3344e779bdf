/*
 * Sends one JSON POST and reads the reply as UTF-8 text, taking its timeouts from the shared
 * BaseConfig.
 */
package http;

import com.braberen.shaobingsdk.model.SingleBaseConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {
    /**
     * POSTs the body as JSON and returns the response body; throws when the post fails or the
     * status is not 2xx.
     */
    public static String post2(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // BaseConfig keeps readTimeout in seconds, as text.
            int timeout = Integer.parseInt(SingleBaseConfig.getBaseConfig().getReadTimeout()) * 1000;
            // A readTimeout of "30" gives 30000 ms for both connect and read. A non-numeric value
            // throws NumberFormatException, not IOException.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division keeps 200 to 299, so 204 passes and 404 throws "HTTP 404".
            // getResponseCode gives -1 for a reply that is not valid HTTP, and -1 / 100 is 0, so
            // that throws too.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    response.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the response names.
                return response.toString("UTF-8");
            }
        } finally {
            // disconnect runs on every path, including the throws above.
            connection.disconnect();
        }
    }
}
