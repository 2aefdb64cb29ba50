/*
 * Replaces the query parsing and unescaping of Android's UrlQuerySanitizer. parseQuery splits on
 * '&' and keeps keys without '=' with a null value, so KGOURL can tell them apart from valued
 * ones; other pairs go to parseEntry. unescape decodes '+' and %XX escapes one character at a
 * time.
 */
package welbemex.kurogo.kgourl;

import android.net.UrlQuerySanitizer;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KGOURLQuerySanitizer extends UrlQuerySanitizer {
        /**
         * Finds the first character that needs decoding, so unescape can copy the prefix
         * untouched.
         */
        private final static Pattern plusOrPercent = Pattern.compile("[+%]");
        @Override


        public void parseQuery(String query) {
            // Parse the query manually.
            clear();
            // Empty segments, as in "a=1&&b=2", are skipped.
            StringTokenizer tokenizer = new StringTokenizer(query, "&");
            while (tokenizer.hasMoreElements()) {
                String attributeValuePair = tokenizer.nextToken();
                if (attributeValuePair.length() > 0) {
                    int equalSignIndex = attributeValuePair.indexOf('=');
                    if (equalSignIndex < 0) {
                        // attributeName without a value is kept with a null value
                        addSanitizedEntry(unescape(attributeValuePair), null);
                    } else {
                        // attributeName=attributeValue
                        //  Everything after the first equal sign is the value, even if it contains another equal sign.
                        String attributeName =
                                attributeValuePair.substring(0, equalSignIndex);
                        String attributeValue =
                                attributeValuePair.substring(equalSignIndex + 1);
                        parseEntry(attributeName, attributeValue);
                    }
                }
            }
        }

        @Override
        public String unescape(String string) {
            Matcher matcher = plusOrPercent.matcher(string);
            if (!matcher.find()) {
                // String doesn't have plus or percent, so unescape is a no-op.
                return string;
            }

            int start = matcher.start();
            int length = string.length();

            StringBuilder unescaped = new StringBuilder(length);

            unescaped.append(string.substring(0, start));

            for (int i = start; i < length; i++) {
                char c = string.charAt(i);

                // Each %XX becomes one char with that code, so a multi-byte sequence such as
                // %C3%A9 gives two chars rather than one.
                if (c == '+') {
                    c = ' ';
                } else if (c == '%' && i + 2 < length) {
                    char c1 = string.charAt(i + 1);
                    char c2 = string.charAt(i + 2);
                    if (isHexDigit(c1) && isHexDigit(c2)) {
                        c = (char) (decodeHexDigit(c1) * 16 + decodeHexDigit(c2));
                        i += 2;
                    }
                }

                unescaped.append(c);
            }

            return unescaped.toString();
        }

}
