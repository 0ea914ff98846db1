/*
 * Performs one HTTP GET and returns its outcome as a Response, whose result starts as FAILED and
 * becomes SUCCESS only after the whole body is stored. Request.perform runs on the calling thread
 * and does the work. With a filename set, the body streams into a ".part" file beside the target
 * and is renamed onto it only after the read loop ends. Without a filename, the body is kept in
 * memory. A non-2xx status returns early with just the code recorded.
 */
package com.brisalio.network;

import com.brisalio.threading.Mailbox;
import com.brisalio.util.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP GET and its outcome.
 */
public class WebConnection {
    public enum ConnectionStatus {
        SUCCESS, FAILED
    }

    /** Called with the bytes received so far while a body downloads. */
    public interface ProgressListener {
        void onBytes(long count);
    }

    public static class Request {
        final Mailbox<Response> mailbox;
        final String url;
        String filename;
        ProgressListener progress;

        /** The response goes to mailbox, which may be null when the request is performed directly. */
        public Request(Mailbox<Response> mailbox, String url) {
            this.mailbox = mailbox;
            this.url = url;
        }

        /** Writes the body to this path, relative to the app's files, instead of keeping it. */
        public void setFilename(String filename) {
            this.filename = filename;
        }

        public void setProgressListener(ProgressListener progress) {
            this.progress = progress;
        }

        /** Performs the request on the calling thread. */
        public Response perform() {
            Response response = new Response(url);
            HttpURLConnection conn = null;
            File target = filename == null ? null : Platform.getFile(filename);
            // Every download lands here first; for example "maps/a.zip" is written to
            // "maps/a.zip.part" and renamed once complete.
            File partial = target == null ? null : new File(target.getPath() + ".part");
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                // This call sends the request. If it throws, code stays 0, which toString then
                // leaves out.
                response.code = conn.getResponseCode();
                // Integer division picks the status class: 204/100 is 2 and goes on, while 304/100
                // is 3 and returns still FAILED with no body.
                if (response.code / 100 != 2)
                    return response;
                OutputStream out;
                if (partial != null) {
                    // Creates any missing parent directories, since FileOutputStream cannot create
                    // them.
                    partial.getParentFile().mkdirs();
                    out = new FileOutputStream(partial);
                } else {
                    out = new ByteArrayOutputStream();
                }
                // Both streams are closed before the rename below, so the file is complete on disk
                // when it moves.
                try (InputStream in = conn.getInputStream(); OutputStream o = out) {
                    byte[] buffer = new byte[16384];
                    long count = 0;
                    // Stops when read returns -1. count is cumulative, so the listener sees
                    // running totals such as 16384, then 32768.
                    for (int n; (n = in.read(buffer)) > 0;) {
                        o.write(buffer, 0, n);
                        count += n;
                        if (progress != null)
                            progress.onBytes(count);
                    }
                }
                if (partial != null && !partial.renameTo(target))
                    throw new IOException("cannot write " + target);
                if (partial == null)
                    response.body = ((ByteArrayOutputStream) out).toByteArray();
                response.result = ConnectionStatus.SUCCESS;
            } catch (IOException e) {
                // Failures only record the exception; result stays FAILED.
                response.error = e;
                if (partial != null)
                    partial.delete();
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            return response;
        }
    }

    public static class Response {
        final String url;
        /**
         * Starts as FAILED so that every early return and every exception reports failure.
         */
        ConnectionStatus result = ConnectionStatus.FAILED;
        int code;
        byte[] body;
        IOException error;

        Response(String url) {
            this.url = url;
        }

        public ConnectionStatus getResult() {
            return result;
        }

        /** The body as text, when it was kept. */
        public String getBody() {
            return body == null ? null : new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return url + " -> " + result + (code != 0 ? " " + code : "") + (error != null ? " " + error : "");
        }
    }
}
