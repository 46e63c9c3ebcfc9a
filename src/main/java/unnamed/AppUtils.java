/*
 * Small static text helpers: pass-through helpers that only turn null into "", link cleanup, URL
 * percent-encoding, SMS launching, random tokens and address splitting. The only shared state is
 * the SecureRandom. Most helpers turn null input into an empty result instead of throwing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Hidden-string helpers and small text tools.
 * The hidden-string helpers (decode, transform, normalize, encodeText, decodeText, decodeUrl)
 * decode nothing: they hand their argument back unchanged, null as "".
 */
public class AppUtils {

    /** Lower-case image file extensions, with the dot. */
    public static final Collection<String> imageExtensions = new HashSet<>(Arrays.asList(
            ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"));

    private static final SecureRandom random = new SecureRandom();
    private static final String TOKEN_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * The pass-through helpers below all call this, so each turns null into "" and returns any
     * other input unchanged.
     */
    public static String decode(String text) {
        return text == null ? "" : text;
    }

    public static String transform(String text) {
        return decode(text);
    }

    public static String normalize(String text) {
        return decode(text);
    }

    public static String encodeText(String text) {
        return decode(text);
    }

    public static String decodeText(String text) {
        return decode(text);
    }

    public static String decodeUrl(String text) {
        return decode(text);
    }

    /**
     * Strips surrounding blanks and one pair of enclosing quotes or angle brackets from a link
     * read from a QR code; null gives "".
     */
    public static String unwrap(String text) {
        if (text == null) {
            return "";
        }
        String s = text.trim();
        // Needs at least two characters, so a lone quote is kept rather than stripped to nothing.
        // Only one pair is removed, so '"<a>"' gives '<a>'.
        if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\""))
                || (s.startsWith("'") && s.endsWith("'")) || (s.startsWith("<") && s.endsWith(">")))) {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }

    /**
     * Opens the SMS app with the message head, link and tail on separate lines, addressed to
     * phoneNumber (none when null).
     */
    public static void sendSms(Context context, String head, String tail, String link, String phoneNumber) {
        StringBuilder body = new StringBuilder();
        // The order is fixed as head, link, tail. Empty or null parts are skipped and a newline
        // goes only between parts that are present, so head "A", an empty link and tail "B" give
        // "A\nB".
        for (String part : new String[]{head, link, tail}) {
            if (!StringUtils.isEmpty(part)) {
                if (body.length() > 0) body.append('\n');
                body.append(part);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phoneNumber == null ? "" : phoneNumber)));
        intent.putExtra("sms_body", body.toString());
        // Android needs the new-task flag to start an activity from a context that is not an
        // activity.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Percent-encodes (UTF-8) what a URI cannot hold as it is (non-ASCII, blanks, quotes...),
     * keeping ':', '/', '?', '&', '=', '#' and existing escapes, so the result still parses as
     * the same URL.
     */
    public static String encodeUrl(String url) {
        if (url == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Works on UTF-8 bytes, so a non-ASCII character becomes several escapes: "é" gives
        // "%C3%A9", and a blank gives "%20".
        for (byte b : url.trim().getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            // Keeps visible ASCII except the listed characters. '%' is kept, so existing escapes
            // pass through unchanged.
            if (c > 0x20 && c < 0x7F && "\"<>\\^`{|}".indexOf(c) < 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return sb.toString();
    }

    /** Eight random lower-case letters and digits (a cache-buster for links). */
    public static String randomToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // 36 symbols, eight draws from SecureRandom.
            sb.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        }
        return sb.toString();
    }

    /** True when url names only a server: scheme://host[:port], optionally with a final "/". */
    public static boolean isPlainHost(String url) {
        if (url == null) {
            return false;
        }
        return url.trim().matches("(?i)[a-z][a-z0-9+.-]*://[^/?#\\s]+/?");
    }

    /**
     * An address split into at most count parts: scheme, host[:port], then the path; always count
     * parts ("" for missing ones). ("http://a:8/b/c", "2") gives {"http", "a:8/b/c"}.
     */
    public static String[] splitParts(String url, String count) {
        // A count below 1 becomes 1; null or a value that does not parse gives 2.
        int n = parseCount(count);
        String[] parts = new String[n];
        Arrays.fill(parts, "");
        String rest = url == null ? "" : url.trim();
        int i = 0;
        int cut = rest.indexOf("://");
        // The scheme takes a slot only when another slot is left for the rest of the address.
        if (cut >= 0 && n > 1) {
            parts[i++] = rest.substring(0, cut);
            rest = rest.substring(cut + 3);
        }
        while (i < n - 1 && rest.indexOf('/') >= 0) {
            cut = rest.indexOf('/');
            parts[i++] = rest.substring(0, cut);
            rest = rest.substring(cut + 1);
        }
        parts[i] = rest;
        return parts;
    }

    /**
     * text split at its first scheme separator "://" (mode "1", the only one the callers use);
     * always two parts, "" when the separator is absent. ("http://a:8/b", "1") gives
     * {"http", "a:8/b"}.
     */
    public static String[] splitByDelimiter(String text, String mode) {
        String delimiter = "://";
        String s = text == null ? "" : text.trim();
        int cut = s.indexOf(delimiter);
        // With no separator the whole trimmed text goes into the second slot.
        if (cut < 0) {
            return new String[]{"", s};
        }
        return new String[]{s.substring(0, cut), s.substring(cut + delimiter.length())};
    }

    /**
     * The JSON object carried in a reply field: the text from its first '{' to its last '}'
     * (anything wrapped around it dropped); "" when it holds none.
     */
    public static String extractPayload(String text) {
        if (text == null) {
            return "";
        }
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        // Takes everything from the first '{' to the last '}', so "x{a}{b}y" gives "{a}{b}"; a
        // lone brace or a '}' before the first '{' gives "".
        return start >= 0 && end > start ? text.substring(start, end + 1) : "";
    }

    private static int parseCount(String count) {
        try {
            return Math.max(1, Integer.parseInt(count.trim()));
        } catch (Exception e) {
            return 2;
        }
    }
}
