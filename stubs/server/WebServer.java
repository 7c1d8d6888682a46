/*
 * Stand-in for the app's web server (the maker's trainings exchange and backup service). It keeps
 * everything in memory for as long as it runs and listens on 127.0.0.1, port 8765 by default: the
 * strings upload_trainings_url, download_trainings_url, download_intervals_url, backup_url_deflater
 * and restore_url_deflater point at http://localhost:8765/upload, /search, /download, /backup and
 * /restore. JDK only (no org.json), Java 17.
 *
 * Start:      java stubs/server/WebServer.java [port]   (from the project folder)
 * From tests: HttpServer s = server.WebServer.start(8765); ... s.stop(0);
 *
 * Every call is a POST whose form fields arrive url-encoded in the body (Volley's getParams()):
 *   /upload   data = Training.prepareJSONTraining JSON -> 0 stored under a new web id,
 *             1 replaced the training of the same "userid" and "row_name"
 *   /search   data = {"name"?, "total": [from, to], "order": "name"|"total"|"rounds"}
 *             -> [{"id", "name", "rounds", "total"}, ...]
 *   /download data = web id -> [{"id", "name", "rounds", "total", "trainings": [{"order", "name",
 *             "time", "difficulty", "warn_start", "warn_end"}, ...]}], or [] for an unknown id
 *   /backup   email, data, backup_length -> 0 new, 1 replaced
 *   /restore  email -> backup_length immediately followed by data, or 0 when there is no backup
 * Bad input gets HTTP 400 with a short text; answers are text/plain; charset=UTF-8.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WebServer {

    /** One uploaded training; intervals are kept in the download form, sorted by "order". */
    private static final class Training {
        long id;
        String user;
        String name;
        Number total;
        List<Map<String, Object>> intervals;

        Map<String, Object> summary() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", String.valueOf(id));
            m.put("name", name);
            m.put("rounds", intervals.size());
            m.put("total", total);
            return m;
        }
    }

    /** A refused request: its status and a short text. */
    private static final class Bad extends Exception {
        final int status;

        Bad(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<Long, Training> trainings = new LinkedHashMap<>();
    private final Map<String, String> backups = new HashMap<>();
    private long nextId = 1;

    public static HttpServer start(int port) throws IOException {
        WebServer ws = new WebServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", ws::handle);
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Stand-in web server listening on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                throw new Bad(405, "POST only");
            }
            Map<String, String> form = form(ex);
            synchronized (this) {
                body = route(ex.getRequestURI().getPath(), form);
            }
        } catch (Bad e) {
            status = e.status;
            body = e.getMessage();
        } catch (RuntimeException e) {
            status = 500;
            body = "server error: " + e;
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Decodes the url-encoded body with the charset named in Content-Type (Volley: UTF-8). */
    private static Map<String, String> form(HttpExchange ex) throws IOException, Bad {
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = ct.toLowerCase(Locale.ROOT).indexOf("charset=");
        Charset cs;
        try {
            cs = at < 0 ? StandardCharsets.UTF_8 : Charset.forName(ct.substring(at + 8).split(";")[0].replace("\"", "").trim());
        } catch (RuntimeException e) {
            throw new Bad(400, "unknown charset");
        }
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) { // Volley 1.0.x ends the body with '&'
                    fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new Bad(400, "bad form encoding");
        }
        return fields;
    }

    private String route(String path, Map<String, String> f) throws Bad {
        switch (path) {
            case "/upload": return upload(f);
            case "/search": return search(f);
            case "/download": return download(f);
            case "/backup": return backup(f);
            case "/restore": return restore(f);
            default: throw new Bad(404, "no such address");
        }
    }

    private String upload(Map<String, String> f) throws Bad {
        Map<String, Object> t = obj(Json.parse(need(f, "data")), "data");
        String user = str(t, "userid");
        String name = str(t, "row_name");
        Number total = num(t, "time_total");
        List<Map<String, Object>> intervals = new ArrayList<>();
        for (Object o : list(t, "intervals")) {
            Map<String, Object> in = obj(o, "interval");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("order", num(in, "position_"));
            m.put("name", str(in, "row_name"));
            m.put("time", num(in, "time_total"));
            m.put("difficulty", num(in, "difficulty"));
            m.put("warn_start", num(in, "warn_start_secs"));
            m.put("warn_end", num(in, "warn_end_secs"));
            intervals.add(m);
        }
        intervals.sort(Comparator.comparingDouble(m -> ((Number) m.get("order")).doubleValue()));
        Training found = trainings.values().stream().filter(t2 -> t2.user.equals(user) && t2.name.equals(name)).findFirst().orElse(null);
        Training tr = found != null ? found : new Training();
        if (found == null) {
            tr.id = nextId++;
            tr.user = user;
            tr.name = name;
        }
        tr.total = total;
        tr.intervals = intervals;
        trainings.put(tr.id, tr);
        return found != null ? "1" : "0";
    }

    private String search(Map<String, String> f) throws Bad {
        Map<String, Object> q = obj(Json.parse(need(f, "data")), "data");
        String name = q.get("name") == null ? "" : str(q, "name").toLowerCase(Locale.ROOT);
        List<Object> range = list(q, "total");
        if (range.size() != 2 || !(range.get(0) instanceof Number) || !(range.get(1) instanceof Number)) {
            throw new Bad(400, "total must be [from, to]");
        }
        double from = ((Number) range.get(0)).doubleValue();
        double to = ((Number) range.get(1)).doubleValue();
        Comparator<Training> cmp;
        switch (str(q, "order")) {
            case "name": cmp = Comparator.comparing(tr -> tr.name.toLowerCase(Locale.ROOT)); break;
            case "total": cmp = Comparator.comparingDouble(tr -> tr.total.doubleValue()); break;
            case "rounds": cmp = Comparator.comparingInt(tr -> tr.intervals.size()); break;
            default: throw new Bad(400, "order must be name, total or rounds");
        }
        List<Object> out = new ArrayList<>();
        trainings.values().stream()
                .filter(tr -> tr.name.toLowerCase(Locale.ROOT).contains(name)
                        && tr.total.doubleValue() >= from && tr.total.doubleValue() <= to)
                .sorted(cmp.thenComparingLong(tr -> tr.id))
                .forEach(tr -> out.add(tr.summary()));
        return Json.write(out);
    }

    private String download(Map<String, String> f) throws Bad {
        long id;
        try {
            id = Long.parseLong(need(f, "data").trim());
        } catch (NumberFormatException e) {
            throw new Bad(400, "data must be a web id");
        }
        List<Object> out = new ArrayList<>();
        Training tr = trainings.get(id);
        if (tr != null) {
            Map<String, Object> m = tr.summary();
            m.put("trainings", tr.intervals);
            out.add(m);
        }
        return Json.write(out);
    }

    private String backup(Map<String, String> f) throws Bad {
        String email = need(f, "email");
        String data = need(f, "data");
        int length;
        try {
            length = Integer.parseInt(need(f, "backup_length").trim());
        } catch (NumberFormatException e) {
            throw new Bad(400, "backup_length must be a number");
        }
        // SettingsFragment.inflate reads "<length>[b, b, ...]": the data is Arrays.toString of bytes.
        if (length < 0 || !data.startsWith("[") || !data.endsWith("]")) {
            throw new Bad(400, "bad backup");
        }
        return backups.put(email, length + data) == null ? "0" : "1";
    }

    private String restore(Map<String, String> f) throws Bad {
        String backup = backups.get(need(f, "email"));
        return backup == null ? "0" : backup;
    }

    private static String need(Map<String, String> f, String key) throws Bad {
        String v = f.get(key);
        if (v == null || v.isEmpty()) {
            throw new Bad(400, "missing field " + key);
        }
        return v;
    }

    private static Object check(Object v, Class<?> type, String what) throws Bad {
        if (!type.isInstance(v)) {
            throw new Bad(400, what + " must be a JSON " + type.getSimpleName().toLowerCase(Locale.ROOT).replace("map", "object").replace("list", "array"));
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o, String what) throws Bad { return (Map<String, Object>) check(o, Map.class, what); }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) throws Bad { return (List<Object>) check(m.get(key), List.class, key); }

    private static String str(Map<String, Object> m, String key) throws Bad { return (String) check(m.get(key), String.class, key); }

    private static Number num(Map<String, Object> m, String key) throws Bad { return (Number) check(m.get(key), Number.class, key); }

    /** Minimal JSON: objects (LinkedHashMap), arrays (ArrayList), strings, Long/Double, Boolean, null. */
    private static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) throws Bad {
            Json p = new Json(s);
            try {
                Object v = p.value();
                if (p.i != s.length()) {
                    throw new IllegalArgumentException("trailing text");
                }
                return v;
            } catch (RuntimeException e) {
                throw new Bad(400, "bad JSON");
            }
        }

        /** Skips blanks; then, when the next character is c, takes it and answers true. */
        private boolean eat(char c) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            boolean hit = i < s.length() && s.charAt(i) == c;
            i += hit ? 1 : 0;
            return hit;
        }

        private void expect(char c) {
            if (!eat(c)) {
                throw new IllegalArgumentException("expected " + c);
            }
        }

        private Object value() {
            Object v;
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (!eat('}')) {
                    do {
                        String k = string();
                        expect(':');
                        m.put(k, value());
                    } while (eat(','));
                    expect('}');
                }
                v = m;
            } else if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (!eat(']')) {
                    do {
                        l.add(value());
                    } while (eat(','));
                    expect(']');
                }
                v = l;
            } else if (s.charAt(i) == '"') {
                v = string();
            } else {
                int start = i;
                while (i < s.length() && Character.isLetterOrDigit(s.charAt(i)) || i < s.length() && "+-.".indexOf(s.charAt(i)) >= 0) {
                    i++;
                }
                String n = s.substring(start, i);
                if (n.equals("true") || n.equals("false")) {
                    v = Boolean.valueOf(n);
                } else if (n.equals("null")) {
                    v = null;
                } else if (n.matches("-?\\d{1,18}")) {
                    v = Long.valueOf(n);
                } else if (n.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?") && !Double.isInfinite(Double.parseDouble(n))) {
                    v = Double.valueOf(n);
                } else {
                    throw new IllegalArgumentException("bad value " + n);
                }
            }
            eat(' '); // skips trailing blanks
            return v;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    int at = "bfnrt\"\\/".indexOf(c);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
                    } else if (at < 0) {
                        throw new IllegalArgumentException("bad escape");
                    } else {
                        c = "\b\f\n\r\t\"\\/".charAt(at);
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map || v instanceof List) {
                boolean map = v instanceof Map;
                b.append(map ? '{' : '[');
                int n = 0;
                for (Object o : map ? ((Map<?, ?>) v).entrySet() : (List<?>) v) {
                    b.append(n++ > 0 ? "," : "");
                    if (map) {
                        write(b, String.valueOf(((Map.Entry<?, ?>) o).getKey()));
                        b.append(':');
                        o = ((Map.Entry<?, ?>) o).getValue();
                    }
                    write(b, o);
                }
                b.append(map ? '}' : ']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
                b.append('"');
            } else {
                b.append(v); // Number, Boolean or null
            }
        }
    }
}
