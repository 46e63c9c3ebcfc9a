/*
 * Checks that convertToUtf8 leaves correct Chinese text unchanged and repairs UTF-8 bytes that
 * were decoded one byte per character.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class CharsetUtilsTest {

    @Test
    public void chineseTextStaysAndUtf8ReadAsSingleBytesIsRepaired() {
        assertEquals("明真相 abc", CharsetUtils.convertToUtf8("明真相 abc"));
        // Decoding the UTF-8 bytes as ISO-8859-1 turns each byte into one character; convertToUtf8
        // gets "明真相" back from that.
        assertEquals("明真相", CharsetUtils.convertToUtf8(new String("明真相".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
    }
}
