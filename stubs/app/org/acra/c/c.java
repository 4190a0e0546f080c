/*
 * Stand-in for the crash-reporting library (stubs/, not the library): an HTTP form POST, with
 * basic authentication when a user is given.
 */
package org.acra.c;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class c {

    private final String user;
    private final String pass;

    public c(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    /** Posts the url-encoded form body; a failure throws UncheckedIOException. */
    public void a(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (user != null) {
                final String credentials = user + ":" + (pass == null ? "" : pass);
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                        credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            final int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("Report server answered " + code);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
