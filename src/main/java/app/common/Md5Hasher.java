package app.common;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
    private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Calculate the md5 hash hexdecimal string of the given txt.
     *
     * @param txt Input text.
     * @return Hash of the text in hexdecimal string.
     * @throws NoSuchAlgorithmException If there is problem with MD5 hashing.
     */
    public static String md5(String txt) throws NoSuchAlgorithmException {
        String result;
        if (txt != null) {
            // A null input returns null without touching the digest, so callers must handle a null
            // result.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // Hashes the UTF-8 bytes, so the same text gives the same hash regardless of the
            // platform's default charset.
            digest.update(txt.getBytes(Charset.forName("UTF8")));
            byte[] resultByte = digest.digest();
            result = new String(toHex(resultByte));
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Transform the given byte array to hexdecimal string representation
     *
     * @param bytes Array of byte.
     * @return Hexdecimal String
     */
    public static String toHex(byte[] bytes) {
        // Two uppercase hex characters per byte, high nibble first; a 16-byte MD5 digest becomes
        // 32 characters.
        char[] chars = new char[bytes.length * 2];
        int v;
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns a negative byte into 0..255, e.g. -17 becomes 239 (0xEF) and prints
            // as "EF".
            v = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[v >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[v & 0xF];
        }
        return new String(chars);
    }
}
