/*
 * Gets a download's file name from a Content-Disposition header.
 */
package unnamed;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {
    /**
     * Captures the charset, skips the language and takes the name up to ';':
     * "filename*=UTF-8''a%20b.txt" gives charset UTF-8 and "a%20b.txt", which decodes to "a
     * b.txt".
     */
    private static final Pattern EXTENDED = Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAIN = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)", Pattern.CASE_INSENSITIVE);

    /**
     * The file name a Content-Disposition header gives ("filename*=charset''name" before
     * "filename=name"), "" when it gives none (null and "" included).
     */
    public static String parseFileName(String contentDisposition) {
        if (StringUtils.isBlank(contentDisposition)) {
            return "";
        }
        Matcher m = EXTENDED.matcher(contentDisposition);
        if (m.find()) {
            try {
                String charset = m.group(1).trim();
                // An unknown charset throws, and the header is then tried with the plain pattern.
                return URLDecoder.decode(m.group(2).trim(), charset.isEmpty() ? "UTF-8" : charset);
            } catch (Exception ignored) {
                // fall back to the plain form
            }
        }
        m = PLAIN.matcher(contentDisposition);
        if (m.find()) {
            // A quoted name uses what is inside the quotes; an unquoted one runs up to the next
            // ';' and is trimmed.
            String name = m.group(2) != null ? m.group(2) : m.group(1);
            return name.trim();
        }
        return "";
    }
}
