package welbemex.kurogo.kgourl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KGOURLQuerySanitizerTest {

    /** Parsed as KGOURL parses a kgo:// URL's query. */
    @Test
    public void keepsBareKeysAndDecodesValues() {
        KGOURLQuerySanitizer sanitizer = new KGOURLQuerySanitizer();
        // None of these keys is registered, so they are kept only with unregistered parameters
        // allowed.
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.setUnregisteredParameterValueSanitizer(KGOURLQuerySanitizer.getAllButNulLegal());
        // Only the first '=' splits key from value, so "q=a=b" gives q the value "a=b". '+'
        // decodes to a space and %21 to '!'.
        sanitizer.parseQuery("_kgourl_nativebrowser&title=Hello+World%21&q=a=b");

        assertTrue(sanitizer.hasParameter("_kgourl_nativebrowser"));
        assertNull(sanitizer.getValue("_kgourl_nativebrowser"));
        assertEquals("Hello World!", sanitizer.getValue("title"));
        assertEquals("a=b", sanitizer.getValue("q"));
    }

    /** A bare key beside a value holding an encoded ampersand, equals sign and percent: the URL keeps them encoded. */
    @Test
    public void bareKeyKeepsOtherValuesEncoded() {
        String url = "http://localhost/news/?_kgourl_nativebrowser&q=a%26b%3Dc%25d";
        // %26, %3D and %25 must come back encoded. Decoded, they would read as a separator, a
        // key-value split and an escape.
        assertEquals(url, KGOURL.forString(url).getAbsoluteString());
    }
}
