/*
 * A stand-in for the app's content server, which cannot be had here. It serves one site folder
 * (site.json, items/<uid>.json, files/...) over HTTP on 127.0.0.1, at the addresses the app's
 * Hosts builds: /api/3.0/a/<site>/configuration, /snapshot, /v/<version>, /b/<uid>/<version> and
 * /s/<uid>/<version> (which honours Range). An item's version is the SHA-1 of its JSON and, for a
 * file item, of the file's bytes; the snapshot uid comes from all versions. Everything is read
 * from the folder on every request, so editing a file changes the answers.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    static {
        // Answers go out at once instead of waiting on the client's delayed acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File folder;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> devices = Collections.synchronizedList(new ArrayList<String>());

    /** One versioned item of the folder, read afresh for every request. */
    private static class Item {
        long uid, size;
        String type, version;
        ObjectNode json;
        File file;
        boolean mandatory;
    }

    private SiteServer(File folder, int port) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Serves {@code folder} on 127.0.0.1:{@code port} (0 picks a free port). */
    public static SiteServer start(File folder, int port) throws IOException {
        return new SiteServer(folder, port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String address() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The request lines seen so far, "METHOD /path?query" each. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                    + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
            String[] segments = ex.getRequestURI().getPath().split("/");
            JsonNode site = MAPPER.readTree(new File(folder, "site.json"));
            // segments = ["", "api", "3.0", "a", SITE, endpoint, ...]
            if (ex.getRequestMethod().equals("GET") && segments.length >= 6 && segments[1].equals("api") && segments[2].equals("3.0")
                    && segments[3].equals("a") && segments[4].equals(site.path("identifier").asText())) {
                content(ex, segments);
            } else {
                backend(ex);
            }
        } catch (IOException | RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The content API: configuration, snapshot, item versions, blobs and streams. */
    private void content(HttpExchange ex, String[] segments) throws IOException {
        String endpoint = segments[5];
        if (segments.length == 6 && endpoint.equals("configuration")) {
            send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(new File(folder, "site.json").toPath()));
        } else if (segments.length == 6 && endpoint.equals("snapshot")) {
            TreeMap<Long, Item> items = items();
            ObjectNode reply = MAPPER.createObjectNode();
            StringBuilder lines = new StringBuilder();
            ArrayNode list = MAPPER.createArrayNode();
            for (Item item : items.values()) {
                lines.append(item.uid).append(':').append(item.version).append('\n');
                ObjectNode entry = list.addObject();
                entry.put("uid", item.uid);
                entry.put("type", item.type);
                entry.put("version", item.version);
                entry.put("size", item.size);
                entry.put("mandatory", item.mandatory);
            }
            reply.put("uid", Long.parseLong(sha1(lines.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 15), 16));
            reply.put("items", list);
            sendJson(ex, reply);
        } else if (segments.length == 7 && endpoint.equals("v")) {
            for (Item item : items().values()) {
                if (item.version.equals(segments[6])) {
                    ObjectNode reply = item.json;
                    reply.put("uid", item.uid);
                    reply.put("type", item.type);
                    reply.put("version_id", item.version);
                    if (item.file != null) {
                        reply.put("size", item.size);
                    }
                    sendJson(ex, reply);
                    return;
                }
            }
            notFound(ex);
        } else if (segments.length == 8 && (endpoint.equals("b") || endpoint.equals("s"))) {
            Item item = items().get(segments[6].matches("\\d{1,18}") ? Long.parseLong(segments[6]) : -1L);
            if (item == null || item.file == null || !item.version.equals(segments[7])) {
                notFound(ex);
            } else {
                blob(ex, item, endpoint.equals("s") ? ex.getRequestHeaders().getFirst("Range") : null);
            }
        } else {
            notFound(ex);
        }
    }

    /**
     * The backend API, answered from the folder's backend/ files for the site whose uid the
     * request names:
     * PUT /api/3.0/a/UID/n/d/REGID records a device's push registration (JSON body);
     * GET /api/3.0/a/UID/n lists the site's alerts (backend/alerts.json);
     * PUT /api/3.0/a/UID/registrations/EMAIL records a visitor's registration, whose JSON body must
     * name the same e-mail;
     * GET /api/1.0/featured?application_id=UID&... lists the featured apps (backend/featured.json),
     * with each icon's address on this server, GET /api/1.0/featured/icons/NAME serves the icon.
     */
    private void backend(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] segments = path.split("/");
        String uid = MAPPER.readTree(new File(folder, "site.json")).path("uid").asText();
        String query = ex.getRequestURI().getQuery() == null ? "" : "&" + ex.getRequestURI().getQuery() + "&";
        String method = ex.getRequestMethod();
        File backend = new File(folder, "backend");
        if (path.startsWith("/api/3.0/a/" + uid + "/") && method.equals("PUT") && segments.length == 8 && segments[5].equals("n") && segments[6].equals("d")) {
            devices.add(segments[7] + " " + MAPPER.readTree(ex.getRequestBody()));
            send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/3.0/a/" + uid + "/n") && method.equals("GET")) {
            send(ex, 200, "application/json; charset=utf-8", Files.readAllBytes(new File(backend, "alerts.json").toPath()));
        } else if (path.startsWith("/api/3.0/a/" + uid + "/") && method.equals("PUT") && segments.length == 7 && segments[5].equals("registrations")) {
            JsonNode body = MAPPER.readTree(ex.getRequestBody());
            if (!segments[6].equals(body.path("email").asText())) {
                send(ex, 400, "text/plain", "The e-mail of the path and of the body differ".getBytes(StandardCharsets.UTF_8));
            } else {
                registrations.add(body.toString());
                ObjectNode reply = MAPPER.createObjectNode();
                reply.put("registered", segments[6]);
                sendJson(ex, reply);
            }
        } else if (path.equals("/api/1.0/featured") && method.equals("GET") && query.contains("&application_id=" + uid + "&")) {
            ArrayNode apps = (ArrayNode) MAPPER.readTree(new File(backend, "featured.json"));
            for (JsonNode app : apps)
                ((ObjectNode) app).put("icon", address() + "/api/1.0/featured/icons/" + app.path("icon").asText());
            sendJson(ex, apps);
        } else if (path.startsWith("/api/1.0/featured/icons/") && method.equals("GET") && segments.length == 6
                && new File(backend, "icons/" + segments[5]).isFile()) {
            send(ex, 200, "image/png", Files.readAllBytes(new File(backend, "icons/" + segments[5]).toPath()));
        } else {
            notFound(ex);
        }
    }

    /** The push registrations received, "REGID {json body}" each. */
    public List<String> devices() {
        synchronized (devices) {
            return new ArrayList<String>(devices);
        }
    }

    /** The registrations received, as JSON texts. */
    public List<String> registrations() {
        synchronized (registrations) {
            return new ArrayList<String>(registrations);
        }
    }

    /** Sends a file item's bytes, or the part a "bytes=a-b" / "bytes=a-" {@code range} asks for. */
    private void blob(HttpExchange ex, Item item, String range) throws IOException {
        String type = item.json.has("content_type") ? item.json.get("content_type").asText() : "application/octet-stream";
        long length = item.file.length();
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(ex, 200, type, Files.readAllBytes(item.file.toPath()));
            return;
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
        if (from >= length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] part = new byte[(int) (to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(item.file, "r")) {
            in.seek(from);
            in.readFully(part);
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        send(ex, 206, type, part);
    }

    /** Reads every item of the folder, with its version, size and mandatory flag, keyed by uid. */
    private TreeMap<Long, Item> items() throws IOException {
        TreeMap<Long, Item> items = new TreeMap<Long, Item>();
        File[] files = new File(folder, "items").listFiles((dir, name) -> name.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            byte[] bytes = Files.readAllBytes(f.toPath());
            Item item = new Item();
            item.json = (ObjectNode) MAPPER.readTree(bytes);
            item.uid = item.json.path("uid").asLong();
            item.type = item.json.path("type").asText();
            item.size = bytes.length;
            item.mandatory = true;
            byte[] data = new byte[0];
            if (item.type.equals("file")) {
                item.file = new File(new File(folder, "files"), item.json.path("file").asText());
                data = Files.readAllBytes(item.file.toPath());
                item.size = data.length;
                item.mandatory = item.json.path("mandatory").asBoolean(false);
            }
            item.version = sha1(bytes, data).substring(0, 16);
            items.put(item.uid, item);
        }
        return items;
    }

    /** The SHA-1 over all {@code parts} in order, as lower-case hex. */
    private static String sha1(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (byte[] part : parts) {
                digest.update(part);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange ex, JsonNode json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(json));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Args: folder [port]. Serves the folder until killed. */
    public static void main(String[] args) throws IOException {
        SiteServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.address());
    }
}
