// Part of the local stand-in backend for this app: one parsed request, whatever its encoding.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Query string, JSON body, x-www-form-urlencoded and multipart/form-data all end up in {@link #params}:
 * repeated keys, "a[]" and "a[0]" keys become an array under "a"; multipart files are kept as bytes
 * in {@link #files}. JSON bodies keep their types; form values are strings.
 */
public final class Req {
    public final String method;
    public final String path;
    public final Map<String, List<String>> headers;
    public final byte[] rawBody;
    public final JsonObject params = new JsonObject();
    /** Uploaded files in request order (several may share a field, e.g. "attachment[]"). */
    public final List<FilePart> files = new ArrayList<>();
    /** The JSON body when it is not an object (e.g. a top-level array), else null. */
    public JsonElement jsonBody;
    /** The user of the Bearer token, set by the router on routes that need one. */
    public JsonObject user;
    private final String host;

    /** An uploaded file. */
    public static final class FilePart {
        public final String field;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        FilePart(String field, String filename, String contentType, byte[] bytes) {
            this.field = field;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        path = ex.getRequestURI().getRawPath();
        headers = ex.getRequestHeaders();
        host = ex.getRequestHeaders().getFirst("Host");
        rawBody = ex.getRequestBody().readAllBytes();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) parseForm(query);
        String type = header("Content-Type");
        String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (rawBody.length == 0) return;
        if (t.startsWith("multipart/")) {
            parseMultipart(type);
        } else if (t.contains("x-www-form-urlencoded")) {
            parseForm(new String(rawBody, StandardCharsets.UTF_8));
        } else {
            String text = new String(rawBody, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                JsonElement e = JsonParser.parseString(text);
                if (e.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) params.add(en.getKey(), en.getValue());
                } else {
                    jsonBody = e;
                }
            } else if (text.contains("=")) {
                parseForm(text);
            }
        }
    }

    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
        }
        return null;
    }

    /** Every value of a header (Authorization may come twice). */
    public List<String> headerAll(String name) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) out.addAll(e.getValue());
        }
        return out;
    }

    /** "http://host:port" as the client addressed this server, for absolute file URLs. */
    public String baseUrl() {
        return "http://" + (host == null ? "127.0.0.1" : host);
    }

    // ---- reading parameters ----

    /** The first of the keys that has a non-empty value, as text; null if none. */
    public String str(String... keys) {
        for (String k : keys) {
            String s = Json.str(params, k);
            if (s != null && !s.isEmpty()) return s;
        }
        return null;
    }

    public String strOr(String def, String... keys) {
        String s = str(keys);
        return s == null ? def : s;
    }

    public long num(long def, String... keys) {
        for (String k : keys) {
            if (str(k) != null) return Json.num(params, k, def);
        }
        return def;
    }

    public double dbl(double def, String... keys) {
        for (String k : keys) {
            if (str(k) != null) return Json.dbl(params, k, def);
        }
        return def;
    }

    public boolean bool(boolean def, String... keys) {
        for (String k : keys) {
            if (str(k) != null) return Json.bool(params, k, def);
        }
        return def;
    }

    /** The values of an array parameter (JSON array, repeated/indexed form keys, or one value). */
    public List<String> list(String key) {
        JsonElement e = params.get(key);
        if (e == null || e.isJsonNull()) return new ArrayList<>();
        if (e.isJsonArray()) return Json.strings(e.getAsJsonArray());
        List<String> one = new ArrayList<>();
        String s = Json.str(params, key);
        if (!s.isEmpty()) one.add(s);
        return one;
    }

    /** The files of a field; "a" also finds "a[]" and "a[0]". */
    public List<FilePart> files(String field) {
        List<FilePart> out = new ArrayList<>();
        for (FilePart f : files) {
            int b = f.field.indexOf('[');
            if ((b > 0 ? f.field.substring(0, b) : f.field).equals(field)) out.add(f);
        }
        return out;
    }

    /** The first file of a field, or null. */
    public FilePart file(String field) {
        List<FilePart> l = files(field);
        return l.isEmpty() ? null : l.get(0);
    }

    public JsonObject obj(String key) {
        return Json.obj(params, key);
    }

    /** Stops with a 400 reply naming the first missing key. */
    public void need(String... keys) {
        for (String k : keys) {
            if (str(k) == null) throw Reply.stop(Reply.fail(400, "Bad request", k + " is required"));
        }
    }

    /**
     * The user of the login token sent in the "token" field (routes of the login client carry no
     * Bearer header); stops with 401 when the token is missing or unknown.
     */
    public JsonObject sessionUser(Store store) {
        Long id = store.accountOf("session", str("token"));
        JsonObject u = id == null ? null : store.user(id);
        if (u == null) throw Reply.stop(Reply.unauthorized("The token is missing or not valid"));
        return u;
    }

    // ---- parsing ----

    private void parseForm(String body) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i));
            String v = i < 0 ? "" : decode(pair.substring(i + 1));
            put(k, v);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Adds a text value: "a[]" appends, "a[2]" sets index 2, a repeated plain key turns into an array. */
    private void put(String key, String value) {
        int b = key.indexOf('[');
        if (b > 0 && key.endsWith("]")) {
            String name = key.substring(0, b);
            String idx = key.substring(b + 1, key.length() - 1);
            JsonElement cur = params.get(name);
            JsonArray a;
            if (cur != null && cur.isJsonArray()) {
                a = cur.getAsJsonArray();
            } else {
                a = new JsonArray();
                if (cur != null) a.add(cur);
                params.add(name, a);
            }
            if (idx.matches("\\d+")) {
                int n = Integer.parseInt(idx);
                while (a.size() <= n) a.add((JsonElement) null);
                a.set(n, new JsonPrimitive(value));
            } else if (idx.isEmpty()) {
                a.add(value);
            } else {
                // a[x] with a non-numeric index: keep it as its own key too
                params.addProperty(key, value);
            }
            return;
        }
        JsonElement cur = params.get(key);
        if (cur == null) {
            params.addProperty(key, value);
        } else if (cur.isJsonArray()) {
            cur.getAsJsonArray().add(value);
        } else {
            JsonArray a = new JsonArray();
            a.add(cur);
            a.add(value);
            params.add(key, a);
        }
    }

    private void parseMultipart(String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(rawBody, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < rawBody.length && rawBody[start] == '-' && rawBody[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(rawBody, delim, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next boundary
            int headEnd = indexOf(rawBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > end) break;
            String head = new String(rawBody, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(rawBody, headEnd + 4, Math.max(headEnd + 4, end));
            String name = null;
            String filename = null;
            String type = null;
            for (String line : head.split("\r\n")) {
                String l = line.toLowerCase(Locale.ROOT);
                if (l.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    filename = attribute(line, "filename");
                } else if (l.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (filename != null) {
                    files.add(new FilePart(name, filename, type == null ? "application/octet-stream" : type, content));
                } else {
                    String text = new String(content, StandardCharsets.UTF_8);
                    // Retrofit sends non-RequestBody parts (e.g. Boolean) through the gson converter: "true", "\"x\""
                    if (type != null && type.contains("json") && text.startsWith("\"") && text.endsWith("\"") && text.length() > 1) {
                        text = JsonParser.parseString(text).getAsString();
                    }
                    put(name, text);
                }
            }
            pos = next;
        }
    }

    private static String attribute(String line, String attr) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith(attr + "=")) {
                String v = p.substring(attr.length() + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
