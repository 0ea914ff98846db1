package com.brisalio.util;

import android.net.Uri;

import com.google.common.io.CharStreams;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Blocking calls to the content server's web services; for worker threads only.
 */
public class Services {
    private static final int TIMEOUT_MS = 30000;

    /** The outcome of a request: an HTTP status and body, or the error that prevented one. */
    public static class Response {
        private final String request;
        private final int status;
        private final String body;
        private final String error;

        Response(String request, int status, String body, String error) {
            this.request = request;
            this.status = status;
            this.body = body;
            this.error = error;
        }

        /** True for a 2xx status. */
        public boolean isSuccess() {
            return status / 100 == 2;
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return request + " -> " + (error != null ? error : status + " " + body);
        }
    }

    /** GETs the URL; a failure to connect gives an unsuccessful Response, not an exception. */
    public static Response get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, "GET");
            int status = conn.getResponseCode();
            return new Response("GET " + url, status, readBody(conn, status), null);
        } catch (IOException e) {
            return new Response("GET " + url, 0, null, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * PUTs the JSON body to the URL made from the format and arguments; String arguments are
     * URL-encoded. Throws an unchecked exception when the request fails or the status is not 2xx.
     */
    public static void put(JSONObject body, String urlFormat, Object... args) {
        Object[] encoded = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            encoded[i] = args[i] instanceof String ? Uri.encode((String) args[i]) : args[i];
        }
        String url = String.format(Locale.US, urlFormat, encoded);
        HttpURLConnection conn = null;
        try {
            conn = open(url, "PUT");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                throw new IllegalStateException("PUT " + url + " -> " + status + " " + readBody(conn, status));
            }
        } catch (IOException e) {
            throw new IllegalStateException("PUT " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }

    private static String readBody(HttpURLConnection conn, int status) throws IOException {
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        try {
            return CharStreams.toString(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }
}
