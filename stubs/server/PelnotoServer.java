/*
 * Stand-in for the Pelnoto server, which cannot be had here. It serves the files under a data
 * folder (stubs/data) on the endpoints the app uses: the start page, the library JSON, the songs
 * (with Range), the wallpapers and the covers under vi/<id>/, and it saves the voice notes that the
 * app POSTs to api/notes into a folder it prints. Anything it has no file for answers 404.
 *
 * Run: java stubs/server/PelnotoServer.java [port [data-folder [notes-folder]]]   (port 0: a free one)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class PelnotoServer {
    private final File data, notes;
    public final HttpServer http;

    public PelnotoServer(int port, File data, File notes) throws IOException {
        this.data = data;
        this.notes = notes;
        notes.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Base address as the app wants it, with a trailing slash. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        File notes = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("pelnoto-notes").toFile();
        PelnotoServer s = new PelnotoServer(port, data, notes);
        System.out.println("Pelnoto stand-in at " + s.url() + " serving " + data + ", notes go to " + notes);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String id = q.getOrDefault("id", "");
            if (!id.isEmpty() && !id.matches("[A-Za-z0-9_-]+")) { send(x, 404, null, "text/plain"); return; }
            if ("POST".equals(x.getRequestMethod()) && path.equals("/api/notes")) { note(x, q); return; }
            if (path.equals("/")) send(x, 200, new File(data, "index.html"), "text/html; charset=utf-8");
            else if (path.equals("/api/library")) send(x, 200, new File(data, "library.json"), "application/json");
            else if (path.equals("/api/library/file")) song(x, new File(data, "songs/" + id + ".mp3"));
            else if (path.equals("/api/wallpaper")) send(x, 200, new File(data, "wallpapers/" + id + ".jpg"), "image/jpeg");
            else if (path.matches("/vi/[A-Za-z0-9_-]+/(mq|hq)default\\.jpg")) send(x, 200, new File(data, path.substring(1)), "image/jpeg");
            else send(x, 404, null, "text/plain");
        } finally { x.close(); }
    }

    /** Saves the body as <key>.aac and the query's fields as <key>.json. */
    private void note(HttpExchange x, Map<String, String> q) throws IOException {
        String key = q.getOrDefault("key", "n" + System.currentTimeMillis()).replaceAll("[^A-Za-z0-9_-]", "");
        try (InputStream in = x.getRequestBody()) { Files.copy(in, new File(notes, key + ".aac").toPath()); }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> e : q.entrySet())
            json.append(json.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":\"")
                .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        Files.write(new File(notes, key + ".json").toPath(), json.append('}').toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("note saved: " + new File(notes, key + ".aac"));
        send(x, 201, null, "text/plain");
    }

    /** A song, with "Range: bytes=a-b" answered 206. */
    private void song(HttpExchange x, File f) throws IOException {
        String range = x.getRequestHeaders().getFirst("Range");
        if (!f.isFile() || range == null || !range.matches("bytes=\\d*-\\d*") || range.equals("bytes=-")) {
            send(x, 200, f, "audio/mpeg");
            return;
        }
        long len = f.length();
        String[] r = range.substring(6).split("-", -1);
        long start = r[0].isEmpty() ? Math.max(0, len - Long.parseLong(r[1])) : Long.parseLong(r[0]);
        long end = r[0].isEmpty() || r[1].isEmpty() ? len - 1 : Math.min(Long.parseLong(r[1]), len - 1);
        if (start > end) { x.getResponseHeaders().set("Content-Range", "bytes */" + len); send(x, 416, null, "text/plain"); return; }
        byte[] part = new byte[(int) (end - start + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) { raf.seek(start); raf.readFully(part); }
        x.getResponseHeaders().set("Content-Type", "audio/mpeg");
        x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        x.sendResponseHeaders(206, part.length);
        try (OutputStream o = x.getResponseBody()) { o.write(part); }
    }

    /** The file with the given status, or 404 when there is none; a null file sends no body. */
    private void send(HttpExchange x, int code, File f, String type) throws IOException {
        if (f != null && !f.isFile()) { code = 404; f = null; }
        x.getResponseHeaders().set("Content-Type", type);
        if (code == 200) x.getResponseHeaders().set("Accept-Ranges", "bytes");
        x.sendResponseHeaders(code, f == null ? -1 : f.length());
        if (f != null) try (OutputStream o = x.getResponseBody()) { Files.copy(f.toPath(), o); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
