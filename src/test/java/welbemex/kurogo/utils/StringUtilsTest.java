/*
 * Checks that StringUtils.convertStreamToString decodes bytes with the charset name it is given:
 * the same accented text, encoded as ISO-8859-1 and as UTF-8, must read back unchanged, and the
 * lower-case name "utf-8" is accepted.
 */
package welbemex.kurogo.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Web streams read into text in the charset they name. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void latinStreamIsReadInItsCharset() {
        // Each accented letter is one byte in ISO-8859-1 but two in UTF-8, so decoding with the
        // wrong charset would change the text.
        String text = "Caf\u00e9 cr\u00e8me \u00e0 la carte";
        assertEquals(text, StringUtils.convertStreamToString(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1"));
        assertEquals(text, StringUtils.convertStreamToString(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "utf-8"));
    }
}
