package com.brisalio.network;

import android.net.Uri;

import com.brisalio.util.Debug;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server on 127.0.0.1 through which a WebView loads stored files. A GET of
 * /&lt;segment&gt;/&lt;rest&gt; is answered by the delegate added for that first path segment,
 * with the rest of the path. Each connection serves one request.
 */
public class TristanWebServer {
    private static final int TIMEOUT_MS = 10000;

    private final int port;
    private final Map<String, FileRequestServerDelegate> delegates = new ConcurrentHashMap<String, FileRequestServerDelegate>();
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public TristanWebServer(int port) {
        this.port = port;
    }

    public void addDelegateWithPathPattern(String firstPathSegment, FileRequestServerDelegate delegate) {
        delegates.put(firstPathSegment, delegate);
    }

    public void clearDelegatesFromHandler() {
        delegates.clear();
    }

    public synchronized boolean isRunning() {
        return serverSocket != null;
    }

    /** Listens until stop(); when the port cannot be had, logs it and stays stopped. */
    public synchronized void start() {
        if (serverSocket != null) {
            return;
        }
        try {
            final ServerSocket socket = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
            serverSocket = socket;
            acceptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    accept(socket);
                }
            }, "web server " + port);
            acceptThread.start();
        } catch (IOException e) {
            Debug.error("Web server cannot listen on port " + port + ": " + e);
        }
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // closed anyway
            }
            serverSocket = null;
            // The port is free only once the accepting thread has left accept().
            try {
                acceptThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void accept(ServerSocket socket) {
        while (true) {
            final Socket client;
            try {
                client = socket.accept();
            } catch (IOException e) {
                return; // stop() closed the socket
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(client);
                }
            }, "web request " + port).start();
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            // Reads the headers too: closing with unread input would reset the connection.
            for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
            }
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            String[] request = requestLine.split(" ");
            String path = request.length > 1 ? Uri.parse(request[1]).getPath() : null;
            int slash = path == null ? -1 : path.indexOf('/', 1);
            FileRequestServerDelegate delegate = slash < 0 ? null : delegates.get(path.substring(1, slash));
            if (!request[0].equals("GET")) {
                writeHead(out, "405 Method Not Allowed", "text/plain", 0);
            } else if (delegate == null) {
                writeHead(out, "404 Not Found", "text/plain", 0);
            } else {
                delegate.respond(path.substring(slash + 1), out);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away or sent nothing in time
        } catch (RuntimeException e) {
            Debug.error("Web request failed: " + e);
        }
    }

    /** Writes the status line and headers of a response whose body has the given length. */
    static void writeHead(OutputStream out, String status, String contentType, long length) throws IOException {
        String head = String.format(Locale.US, "HTTP/1.1 %s\r\nContent-Type: %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
                status, contentType, length);
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }
}
