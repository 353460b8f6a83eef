package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import norvavo.adwiki.BuildConfig;

/**
 * Stand-in for the app's backend (the web service behind SQLUtils.SERVER_URL), for tests and the
 * local start only. It answers POST form bodies, GET query strings and multipart posts as
 * SQLUtils.makeHttpRequest and makeMultipartPost send them, with one JSON object
 * {"status": "success"|"fail", "data": ..., "message": ...}. Data lives in memory, seeded from
 * seed.json (see Store). It also serves the pages and pictures that replies point at:
 * /page/NAME (html from seed "pages") and /media/NAME.png (a plain one-colour picture).
 *
 * This class is the core: routing, parameters, replies. Each area (TagApi, VideoApi, PrivacyApi,
 * ...) registers its endpoints with on() from its own register(), called in start().
 */
public class StubServer {

    /** One endpoint: gets the request, returns the reply object. */
    public interface Api {
        JSONObject handle(Req req) throws Exception;
    }

    /** The parameters of one request: query string, form or multipart fields, and files. */
    public static class Req {
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        public String str(String key, String def) {
            String v = params.get(key);
            return v == null ? def : v;
        }

        public int num(String key, int def) {
            try {
                return Integer.parseInt(params.get(key).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        /** The member the app names; "0" (or nothing) means logged out. */
        public String memberId() {
            return str("memberId", "0");
        }
    }

    private static final Map<String, Api> routes = new HashMap<>();
    private static HttpServer server;
    private static String base;
    public static Store store;
    /** Uploaded pictures by name, served at /media/NAME instead of a plain one. */
    public static final Map<String, byte[]> media = new java.util.concurrent.ConcurrentHashMap<>();

    /** Starts the server on server.url's host and port once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        URI uri = URI.create(BuildConfig.SERVER_URL);
        base = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
        store = Store.load();
        try {
            TagApi.register();
            VideoApi.register();
            PrivacyApi.register();
            InfoApi.register();
            VideoDetailApi.register();
            AccountApi.register();
            SearchApi.register();
            ArticleApi.register();
            CollectApi.register();
            TrackApi.register();
            MemberSettingsApi.register();
            BonusApi.register();
            TaskApi.register();
            HttpServer s = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            s.createContext(uri.getPath() + "/", StubServer::api);
            s.createContext("/page/", StubServer::page);
            s.createContext("/media/", StubServer::media);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // Threads take their daemon flag from the thread that makes them: started from a daemon
            // thread, the server's dispatcher does not keep the JVM alive.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            // Another class loader of this JVM (another Robolectric sandbox) already serves the port.
            System.out.println("stub server: port " + uri.getPort() + " already served");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers an endpoint by its last path segment, e.g. "getTagList", and returns the one it
     * replaces; null takes the endpoint away (a request then gets 404 and no JSON).
     */
    public static Api on(String name, Api api) {
        return routes.put(name, api);
    }

    /** An absolute URL on this server for a path such as "/media/v1.png"; other values stay. */
    public static String url(String path) {
        return path.startsWith("/") ? base + path : path;
    }

    public static JSONObject ok(Object data) {
        return reply("success", data, "");
    }

    public static JSONObject ok(Object data, String message) {
        return reply("success", data, message);
    }

    public static JSONObject fail(String message) {
        return reply("fail", "", message);
    }

    private static JSONObject reply(String status, Object data, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("status", status).put("data", data).put("message", message);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return o;
    }

    private static void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Api api = routes.get(path.substring(path.lastIndexOf('/') + 1));
        JSONObject reply;
        if (api == null) {
            send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            Req req = parse(ex);
            synchronized (Store.class) {
                reply = api.handle(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail("server error: " + e);
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void page(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/page/".length());
        String html = store.pages().optString(name, null);
        if (html == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void media(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/media/".length());
        if (media.containsKey(name)) {
            send(ex, 200, "application/octet-stream", media.get(name));
            return;
        }
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.45f, 0.8f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * Query string first, then the body: multipart when the Content-Type names a boundary,
     * otherwise a form body k=v&... (makeHttpRequest sets no Content-Type of its own).
     */
    static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        form(ex.getRequestURI().getRawQuery(), req);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/") && type.contains("boundary=")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim(), req);
        } else {
            form(new String(body, StandardCharsets.UTF_8), req);
        }
        return req;
    }

    private static void form(String s, Req req) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            req.params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void multipart(byte[] body, String boundary, Req req) {
        // ISO-8859-1 keeps one char per byte, so file parts come back unchanged.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                req.files.put(name.group(1), bytes);
            } else {
                req.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
