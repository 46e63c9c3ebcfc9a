/*
 * Turns a percent-encoded UTF-8 reply into text and never throws.
 */
package unnamed;

import java.net.URLDecoder;

public class ResponseDecoder {

    /**
     * The decrypted schedule reply is percent-encoded UTF-8 (the cipher only carries single-byte
     * characters): decoded here to the JSON text; "" for null or a malformed reply.
     */
    public static String decodeResponse(String raw) {
        if (raw == null) {
            return "";
        }
        try {
            // URLDecoder follows form encoding, so a '+' in the reply becomes a space.
            return URLDecoder.decode(raw, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
