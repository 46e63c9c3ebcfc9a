/*
 * Percent-encodes selected bytes of a URL string and turns byte counts into readable sizes with
 * two decimals.
 */
package unnamed;

import java.text.DecimalFormat;

public class FormatUtils {



    final static char HEX_CHARS[] = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    public static String encodeUrl(String urlString) {
        byte bytes[] = urlString.getBytes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Bytes in the platform default encoding that are non-ASCII (negative values), '/',
            // ':' or space become %XX, e.g. a space gives %20 and '/' gives %2F. Every other byte
            // passes through unchanged.
            if (bytes[i] >= -128 && bytes[i] < 0 || bytes[i] == '/' || bytes[i] == ':' || bytes[i] == ' ') {
                sb.append("%");
                byte high = (byte) ((bytes[i] & 0xF0) >> 4);
                byte low = (byte) (bytes[i] & 0x0F);
                sb.append(HEX_CHARS[high]);
                sb.append(HEX_CHARS[low]);
            } else {
                sb.append((char) bytes[i]);
            }
        }
        return sb.toString();
    }


    //格式化文件大小
    public static String formatFileSize(long fileSize) {
        double K = (double) fileSize / 1024;
        double M = K / 1024;
        double G = M / 1024;
        double T = G / 1024;
        DecimalFormat df = new DecimalFormat("0.00");
        // Each test is strictly greater than 1, so exactly 1024 bytes prints as 1024B, while 1536
        // bytes gives K=1.5 and 1.50KB.
        if (T > 1) {
            return df.format(T).concat("TB");
        } else if (G > 1) {
            return df.format(G).concat("GB");
        } else if (M > 1) {
            return df.format(M).concat("MB");
        } else if (K > 1) {
            return df.format(K).concat("KB");
        } else {
            return Long.toString(fileSize).concat("B");
        }
    }


}
