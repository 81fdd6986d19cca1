// Stand-in for the app's backend, for local runs and tests: the JSON API under /api/, the media
// files it hands out (/m/...) and the online-user list (/ajax/...), served from an in-memory store
// (Store) on a loopback port. ApiRequest reads its base URL from the system property
// "garralix.api.baseUrl"; set it to url() to point the app here.
//   java -cp target/classes:<android-all jar> backend.Backend [port] [seed.json]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Backend {

    /** One endpoint: reads the call, works on the store and returns the whole response body. */
    interface Handler {
        JSONObject handle(Call c) throws Exception;
    }

    /** An endpoint that waits on the web: it runs without the store's lock and takes it itself. */
    interface Unlocked extends Handler {
    }

    /** A business error, answered with HTTP 200 and {success:false, failure:{code, message}}. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Failure code the app answers by logging the user out. */
    static final int BAD_TOKEN = 6667;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String url;
    final Store store;
    private final Map<String, Handler> routes = new HashMap<>();

    private Backend(int port, String seedFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        store = new Store(url);
        if (seedFile != null) {
            store.loadSeed(new File(seedFile));
        }
        new AccountApi(store).register(routes);
        new ItemApi(store).register(routes);
        new CollectionApi(store).register(routes);
        new ForumApi(store).register(routes);
        new MediaApi(store).register(routes);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves on 127.0.0.1:port (0 = any free port), with the store filled from seedFile when given. */
    public static Backend start(int port, String seedFile) throws IOException {
        return new Backend(port, seedFile);
    }

    /** The base URL, e.g. http://127.0.0.1:8080. */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Backend backend = start(port, args.length > 1 ? args[1] : null);
        System.out.println("Backend listening on " + backend.url());
        System.out.println("Point the app at it with -Dgarralix.api.baseUrl=" + backend.url());
    }

    static JSONObject ok(Object result) {
        return Json.obj("success", true, "result", result);
    }

    static JSONObject ok(Object result, JSONObject extras) {
        return Json.obj("success", true, "extras", extras, "result", result);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/m/")) {
                serveFile(ex, path);
            } else if (path.equals("/ajax/graph/status/list-online-user-ids.txt")) {
                String ids;
                synchronized (store) {
                    ids = store.onlineUserIds();
                }
                send(ex, 200, "text/plain; charset=utf-8", ids.getBytes(StandardCharsets.UTF_8));
            } else {
                serveApi(ex, path);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (ex.getResponseCode() == -1) {
                send(ex, 500, "application/json; charset=utf-8", failure(500, String.valueOf(t)).toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void serveApi(HttpExchange ex, String path) throws Exception {
        Handler handler = routes.get(path);
        JSONObject reply;
        int status = 200;
        if (handler == null) {
            status = 404;
            reply = failure(404, "Unknown endpoint " + path);
        } else {
            Call c = new Call(ex, store, path);
            try {
                synchronized (store) {
                    c.me = store.userForToken(c.token());
                    if ((path.startsWith("/api/secure/") || path.startsWith("/api/admin/")) && c.me == null) {
                        throw new Fail(BAD_TOKEN, "Your session has expired. Please, log in again.");
                    }
                    if (path.startsWith("/api/admin/") && !c.me.optBoolean("isAdmin")) {
                        throw new Fail(403, "Only admins can do this.");
                    }
                    reply = handler instanceof Unlocked ? null : handler.handle(c);
                }
                if (reply == null) {
                    reply = handler.handle(c);
                }
            } catch (Fail f) {
                reply = failure(f.code, f.getMessage());
            }
        }
        send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject failure(int code, String message) {
        return Json.obj("success", false, "failure", Json.obj("code", code, "message", message));
    }

    /**
     * Media files: the first number after /m/<kind>/ is the media id; size suffixes the app appends
     * ("=s300-c", "=s400=h533.webp") and the clip length of /m/iv/<id>/<ms> are ignored, since the
     * original file is served. /m/vx/<rootId>/<b64Query> is an item's experience video.
     */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("^/m/([a-z]+)/(\\d+)(?:/([A-Za-z0-9_=-]+))?").matcher(path);
        JSONObject media = null;
        if (m.find()) {
            long id = Long.parseLong(m.group(2));
            synchronized (store) {
                media = "vx".equals(m.group(1)) ? store.experienceVideo(id, m.group(3)) : store.media.get(id);
            }
        }
        File file = media != null ? new File(media.optString("_file")) : null;
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long from = 0, to = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range != null ? Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range) : null;
        boolean partial = r != null && r.matches() && !(r.group(1).isEmpty() && r.group(2).isEmpty());
        if (partial) {
            if (r.group(1).isEmpty()) {
                from = Math.max(0, length - Long.parseLong(r.group(2)));
            } else {
                from = Long.parseLong(r.group(1));
                if (!r.group(2).isEmpty()) {
                    to = Math.min(to, Long.parseLong(r.group(2)));
                }
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", media.optString("_contentType", "application/octet-stream"));
        long count = to - from + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : (count == 0 ? -1 : count));
        if (head || count == 0) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * One request: the params of the query and of the form body merged (a repeated field keeps
     * every value), the uploaded file of a multipart body, and the signed-in user.
     */
    static final class Call {
        final String path;
        final Store s;
        private final HttpExchange ex;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        JSONObject me;
        byte[] fileBytes;
        String fileName, fileType;

        Call(HttpExchange ex, Store s, String path) throws IOException {
            this.ex = ex;
            this.s = s;
            this.path = path;
            parseQuery(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parseMultipart(type, body);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            }
            // Params packed by nextUrl (see nextUrl) are unpacked as if sent one by one.
            JSONObject packed = Json.parse(decodeBase64(str("x64")));
            if (packed != null) {
                params.remove("x64");
                Iterator<String> keys = packed.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.computeIfAbsent(key, k -> new ArrayList<>()).add(packed.optString(key));
                }
            }
        }

        private void parseQuery(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        /** Reads the multipart part named "file" (the upload) and any plain fields. */
        private void parseMultipart(String type, byte[] body) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!b.find()) {
                return;
            }
            byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2;
                int next = indexOf(body, delimiter, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int dataStart = headerEnd + 4;
                int dataEnd = Math.max(dataStart, next - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher partType = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                if (filename.find()) {
                    fileName = filename.group(1);
                    fileType = partType.find() ? partType.group(1).trim() : "application/octet-stream";
                    fileBytes = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
                } else if (name.find()) {
                    params.computeIfAbsent(name.group(1), k -> new ArrayList<>())
                            .add(new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String token() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null;
        }

        /** The last value sent under key, or null. */
        String str(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
        }

        String str(String key, String def) {
            String v = str(key);
            return v == null || v.isEmpty() ? def : v;
        }

        /** The trimmed value, or a failure naming the missing param. */
        String need(String key) {
            String v = str(key);
            if (v == null || v.trim().isEmpty()) {
                throw new Fail(400, "Missing " + key);
            }
            return v.trim();
        }

        long lng(String key, long def) {
            try {
                return Long.parseLong(str(key).trim());
            } catch (Exception e) {
                return def;
            }
        }

        int num(String key, int def) {
            return (int) lng(key, def);
        }

        boolean bool(String key, boolean def) {
            String v = str(key);
            return v == null || v.isEmpty() ? def : "true".equalsIgnoreCase(v) || "1".equals(v);
        }

        /** Every value sent under key (repeated fields), split at commas, as ids; blanks skipped. */
        List<Long> ids(String key) {
            List<Long> ids = new ArrayList<>();
            List<String> values = params.get(key);
            if (values != null) {
                for (String v : values) {
                    for (String part : v.split(",")) {
                        try {
                            ids.add(Long.parseLong(part.trim()));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            return ids;
        }

        /** Every non-empty value sent under key (repeated fields). */
        List<String> all(String key) {
            List<String> out = new ArrayList<>();
            List<String> values = params.get(key);
            if (values != null) {
                for (String v : values) {
                    if (!v.trim().isEmpty()) {
                        out.add(v.trim());
                    }
                }
            }
            return out;
        }

        /** The id sent as "id" (or, by a slip of some screens, under an empty key). */
        long id() {
            long id = lng("id", 0);
            return id > 0 ? id : lng("", 0);
        }

        JSONObject me() {
            if (me == null) {
                throw new Fail(BAD_TOKEN, "Please, log in first.");
            }
            return me;
        }

        long meId() {
            return me != null ? me.optLong("id") : 0;
        }

        /** The device's language tag (X-Device-Locale), e.g. en-US. */
        String deviceTag() {
            String tag = Store.norm(header("X-Device-Locale"));
            return tag.isEmpty() ? "en-US" : tag;
        }

        /** The user's languages (X-User-Locales, ";"-separated) followed by the device's. */
        List<String> locales() {
            Set<String> tags = new LinkedHashSet<>();
            String list = header("X-User-Locales");
            if (list != null) {
                for (String tag : list.split(";")) {
                    if (!Store.norm(tag).isEmpty()) {
                        tags.add(Store.norm(tag));
                    }
                }
            }
            tags.add(deviceTag());
            return new ArrayList<>(tags);
        }

        /** One page of all ({list, nextUrl}), by the start and size params. */
        JSONObject page(List<JSONObject> all, int defaultSize) {
            int start = Math.max(0, num("start", 0));
            int size = Math.max(1, num("size", defaultSize));
            int end = (int) Math.min(all.size(), (long) start + size);
            List<JSONObject> list = start < end ? all.subList(start, end) : new ArrayList<>();
            return Json.obj("list", list, "nextUrl", end < all.size() ? nextUrl(end) : null);
        }

        /**
         * This call's path and params with start moved on. The app sends a nextUrl back without
         * decoding its values (as form fields, or as a GET), so values that are not plain
         * letters, digits or ".,:-_" travel packed in one URL-safe base64 "x64" param.
         */
        String nextUrl(int start) {
            Map<String, String> next = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                String key = e.getKey();
                if (!key.isEmpty() && !key.equals("start") && !key.equals("version") && !key.equals("diet")
                        && !key.equals("refreshCache") && !key.equals("timeout") && !e.getValue().isEmpty()) {
                    next.put(key, e.getValue().get(e.getValue().size() - 1));
                }
            }
            next.put("start", String.valueOf(start));
            return link(path, next);
        }

        /** path?params, with values that need escaping packed into "x64" (see nextUrl). */
        static String link(String path, Map<String, String> params) {
            StringBuilder sb = new StringBuilder(path);
            JSONObject packed = new JSONObject();
            List<String> plain = new ArrayList<>();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey().matches("[A-Za-z0-9_]+") && e.getValue().matches("[A-Za-z0-9.,:_-]*")) {
                    plain.add(e.getKey() + "=" + e.getValue());
                } else {
                    Json.put(packed, e.getKey(), e.getValue());
                }
            }
            if (packed.length() > 0) {
                plain.add(0, "x64=" + Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(packed.toString().getBytes(StandardCharsets.UTF_8)));
            }
            return plain.isEmpty() ? sb.toString() : sb.append('?').append(String.join("&", plain)).toString();
        }

        private static String decodeBase64(String s) {
            if (s == null || s.isEmpty()) {
                return null;
            }
            try {
                return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
