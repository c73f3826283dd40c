/*
 * Part of the stand-in for the music store's servers (stubs/), written for the app's tests and
 * the local start; not the real service. Request/response plumbing on the JDK's
 * com.sun.net.httpserver: query and form parsing, the JSESSIONID cookie, JSON bodies (never
 * compressed), and a small JsonObject builder.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Http {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Http() {
    }

    /** One parsed request. */
    static final class Req {
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        String body = "";
        Headers headers;

        String q(String name) {
            return query.get(name);
        }

        int intParam(String name, int fallback) {
            String v = query.get(name);
            if (v == null || v.trim().isEmpty()) {
                return fallback;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** Value of the JSESSIONID cookie (quotes of a version-1 cookie removed), or null. */
        String sessionId() {
            List<String> cookies = headers.get("Cookie");
            if (cookies == null) {
                return null;
            }
            for (String header : cookies) {
                for (String part : header.split("[;,]")) {
                    int eq = part.indexOf('=');
                    if (eq > 0 && part.substring(0, eq).trim().equals("JSESSIONID")) {
                        String value = part.substring(eq + 1).trim().replace("\"", "");
                        return value.isEmpty() ? null : value;
                    }
                }
            }
            return null;
        }
    }

    /** One response; a null body means no body at all. */
    static final class Res {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;

        Res(int status) {
            this.status = status;
        }

        Res header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static Res json(int status, JsonElement element) {
        return bytes(status, "application/json; charset=UTF-8", GSON.toJson(element).getBytes(StandardCharsets.UTF_8));
    }

    /** A String body as the app's Call&lt;String&gt; expects it: a JSON string. */
    static Res jsonString(int status, String value) {
        return json(status, new JsonPrimitive(value));
    }

    /** Error answer with the consumerDescription key that BaseCallback.handleErrorBody reads. */
    static Res error(int status, String description) {
        return json(status, obj("consumerDescription", description));
    }

    static Res empty(int status) {
        return new Res(status);
    }

    static Res redirect(int status, String location) {
        return new Res(status).header("Location", location);
    }

    static Res html(int status, String html) {
        return bytes(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Res bytes(int status, String contentType, byte[] body) {
        Res res = new Res(status).header("Content-Type", contentType);
        res.body = body;
        return res;
    }

    static Req read(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod().toUpperCase();
        req.path = exchange.getRequestURI().getRawPath();
        req.headers = exchange.getRequestHeaders();
        parseInto(exchange.getRequestURI().getRawQuery(), req.query);
        req.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        // Form fields: by content type, or by shape (the app's interceptor also adds a JSON content type).
        List<String> types = req.headers.get("Content-Type");
        boolean form = types != null && types.toString().toLowerCase().contains("application/x-www-form-urlencoded");
        String trimmed = req.body.trim();
        if (form || (trimmed.contains("=") && !trimmed.startsWith("{") && !trimmed.startsWith("["))) {
            parseInto(trimmed, req.form);
        }
        return req;
    }

    static void write(HttpExchange exchange, Res res) throws IOException {
        Headers out = exchange.getResponseHeaders();
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            out.set(h.getKey(), h.getValue());
        }
        boolean noBody = res.body == null || res.status == 204 || res.status == 304
                || "HEAD".equals(exchange.getRequestMethod());
        if (noBody) {
            exchange.sendResponseHeaders(res.status, -1);
        } else {
            exchange.sendResponseHeaders(res.status, res.body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(res.body);
            }
        }
        exchange.close();
    }

    static void parseInto(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!into.containsKey(key)) {
                into.put(key, value);
            }
        }
    }

    /** URL-decodes; text that is not valid percent-encoding (the update check does not encode) stays as it is. */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String escapeHtml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** Builds a JsonObject from key/value pairs; null values are left out. */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static void put(JsonObject o, String key, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof String) {
            o.addProperty(key, (String) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            o.addProperty(key, (Boolean) value);
        } else {
            o.add(key, GSON.toJsonTree(value));
        }
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }
}
