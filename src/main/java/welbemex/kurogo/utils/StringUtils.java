/*
 * String helpers: a version comparator that puts newer versions first, and two stream readers (the
 * whole stream through a Scanner, or line by line through a StringLineFilter). It also has a
 * raw-resource loader that fills ___name___ placeholders from a map, regex trimming of given
 * characters, and a WebView title lookup that prefers the view's tag. getStringFromHTMLResource
 * passes its placeholder filter to the private line reader, which closes the stream when done.
 */
package welbemex.kurogo.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    public static final String TAG = StringUtils.class.getSimpleName();

    /**
     * A null on either side is logged and treated as equal, returning 0. Otherwise the result
     * follows versionCompare, so a negative value means versionA is the higher version.
     */
    public static int compareVersions(String versionA, String versionB) {
        if (versionA != null && versionB != null) {
            return versionCompare.compare(versionA, versionB);
        } else {
            Log.e(TAG, "problem with version compare? LHS: " + (versionA == null) + " rhs " + (versionB == null));
        }
        return 0;
    }

    // orders higher versions first, comparing up to four numeric components
    public static final Comparator<String> versionCompare = new Comparator<String>() {
        // Each side is parsed into four integers and compared from the first. "v2.10" becomes
        // [2,10,0,0] and "2.9" becomes [2,9,0,0]; they first differ at index 1, so compare returns
        // -1. Missing parts count as 0, so "1.2" equals "1.2.0".
        @Override
        public int compare(String lhs, String rhs) {

            // remove anything leading non-numeric character
            lhs = lhs.replaceFirst("^[^0-9]+", "");
            rhs = rhs.replaceFirst("^[^0-9]+", "");

            int maxVersionDepth = 4;
            int[] lhsVersions = new int[maxVersionDepth];
            Arrays.fill(lhsVersions, 0);

            int x = 0;
            for (int i = 0; i < lhs.length(); i++) {
                char chr = lhs.charAt(i);
                // Parsing stops at the first character that is neither a digit nor a dot, and at
                // the fourth dot. So "1.2-beta" reads as [1,2,0,0] and "1.2.3.4.5" as [1,2,3,4].
                if (chr >= '0' && chr <= '9') {
                    lhsVersions[x] = lhsVersions[x] * 10 + Character.getNumericValue(chr);
                } else if (chr == '.' && ++x < maxVersionDepth) {
                } else {
                    break;
                }
            }

            int[] rhsVersions = new int[maxVersionDepth];
            Arrays.fill(rhsVersions, 0);

            x = 0;
            for (int i = 0; i < rhs.length(); i++) {
                char chr = rhs.charAt(i);
                if (chr >= '0' && chr <= '9') {
                    rhsVersions[x] = rhsVersions[x] * 10 + Character.getNumericValue(chr);
                } else if (chr == '.' && ++x < maxVersionDepth) {
                } else {
                    break;
                }
            }
            for (int i = 0; i < Math.min(maxVersionDepth, maxVersionDepth); i++) {
                if (lhsVersions[i] > rhsVersions[i]) {
                    return -1;
                } else if (lhsVersions[i] < rhsVersions[i]) {
                    return 1;
                }
            }
            return 0;
        }
    };

    /**
     * Closes the stream after reading; a failure to close is only logged.
     */
    public static String convertStreamToString(InputStream is, String charset) {
        // read the whole stream at once
        String strResult = "";
        // The "\A" delimiter makes next() return the whole stream as a single token; an empty
        // stream gives "". A charset other than UTF decodes the bytes; otherwise the default does.
        Scanner s = (!TextUtils.isEmpty(charset) && !charset.toLowerCase().contains("utf")
                ? new Scanner(is, charset) : new Scanner(is)).useDelimiter("\\A");
        if (s.hasNext()) strResult = s.next();

        try {
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "issue converting web stream");
        }

        return strResult;
    }

    /**
     * Each line passes through the filter and gets a "\n" after it, so any non-empty result ends
     * with a newline. A read error stops reading and returns what was gathered so far.
     */
    private static String convertStreamToString(InputStream is, StringLineFilter filter) {
        // read line by line, passing each line through the filter
        BufferedReader reader = null;
        InputStreamReader isr = null;

        StringBuilder sb = new StringBuilder();
        String line;

        try {
            isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);
            while ((line = reader.readLine()) != null) {
                line = filter.convertLine(line);
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                isr.close();
                reader.close();
            } catch (IOException e) {
            }
        }

        return sb.toString();
    }

    /**
     * Reads raw resource rid and replaces each ___key___ whose key is in symbolTable: with
     * {"name": "guest"}, "Hi ___name___" becomes "Hi guest". Unknown keys stay as written, and the
     * match is non-greedy, so "___a___ ___b___" gives two keys.
     */
    public static String getStringFromHTMLResource(Context c, int rid, final HashMap<String, String> symbolTable) {
        final Pattern pattern = Pattern.compile("___(.+?)___");

        StringLineFilter replacer = new StringLineFilter() {
            @Override
            public String convertLine(String line) {
                if (line.indexOf("___") != -1) {
                    Matcher matcher = pattern.matcher(line);
                    while (matcher.find()) {
                        String replacement = symbolTable.get(matcher.group(1));
                        if (replacement != null) {
                            // replace swaps every occurrence of the placeholder in the line, not
                            // only the current match.
                            line = line.replace(matcher.group(0), replacement);
                        }
                    }
                }

                return line;
            }
        };
        InputStream is = c.getResources().openRawResource(rid);

        return convertStreamToString(is, replacer);
    }

    /**
     * chars goes inside a regex character class, so characters such as ']', '\\' or a leading '^'
     * take their regex meaning. Example: stripChars("/a/b/", "/") returns "a/b".
     */
    public static String stripChars(String string, String chars) {
        String leftAnchored = "^[" + chars + "]+";
        String rightAnchored = "[" + chars + "]+$";
        return string.replaceFirst(leftAnchored, "").replaceFirst(rightAnchored, "");
    }

    /**
     * Trims only the right end: stripTrailing("path///", "/") returns "path".
     */
    public static String stripTrailing(String string, String chars) {
        String rightAnchored = "[" + chars + "]+$";
        return string.replaceFirst(rightAnchored, "");
    }

    /**
     * A non-null tag replaces the page title and must be a String; a null or empty result becomes
     * "".
     */
    public static String titleCheck(WebView webView) {
        String title = webView.getTitle();
        if (webView.getTag() != null) {
            title = (String) webView.getTag();
        }
        String result = "";
        if (!TextUtils.isEmpty(title)) { result = title; }
        return result;
    }

    /**
     * Maps one input line to the line that is written out.
     */
    public interface StringLineFilter {
        public String convertLine(String line);
    }


}
