package app.util.url;

import java.nio.charset.StandardCharsets;

/**
 * Helpers for the image URLs that come in the server's JSON.
 */
public final class UrlUtil {

    /**
     * ASCII characters other than letters and digits that are copied unchanged. '%' is in the list
     * so existing escapes such as "%20" are not escaped again.
     */
    private static final String ALLOWED = "-._~:/?#[]@!$&'()*+,;=%";

    private UrlUtil() {
    }

    /**
     * Adds "http://" to a URL that has no scheme; null and "" stay as they are.
     */
    public static String ensureHttpPrefix(String url) {
        // Any URL that already contains "://" is returned unchanged.
        if (url == null || url.isEmpty() || url.contains("://")) {
            return url;
        }
        return "http://" + url;
    }

    /**
     * Percent-encodes the characters that may not stand in a URL (spaces, umlauts, ...), leaving
     * the URL's own delimiters and existing escapes alone.
     */
    public static String encodeUrl(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            // Masking turns the signed byte into 0..255. A multibyte UTF-8 character becomes one
            // escape per byte, e.g. "ü" gives "%C3%BC" and a space gives "%20".
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 0x80 && ALLOWED.indexOf(c) >= 0)) {
                encoded.append((char) c);
            } else {
                encoded.append('%').append(String.format("%02X", c));
            }
        }
        return encoded.toString();
    }
}
