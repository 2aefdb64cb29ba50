/*
 * URL helpers: classifying a URL by the MIME type of its file extension (calendar data, or content
 * the app's WebView should not show), joining query parameters, and splitting off the query string
 * or the host and port. sWebViewMimeTypes lists the types kept inside the WebView.
 */
package welbemex.kurogo.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UrlUtils {

    public static final String TAG = UrlUtils.class.getSimpleName();
    /**
     * isExternalType compares against these in lower case; any known type outside this set counts
     * as external.
     */
    public static final Set<String> sWebViewMimeTypes = new HashSet<String>();
    static {
        sWebViewMimeTypes.add("application/ecmascript");
        sWebViewMimeTypes.add("application/javascript");
        sWebViewMimeTypes.add("application/json");
        sWebViewMimeTypes.add("text/css");
        sWebViewMimeTypes.add("text/ecmascript");
        sWebViewMimeTypes.add("text/html");
        sWebViewMimeTypes.add("text/javascript");
        sWebViewMimeTypes.add("text/plain");
    }


    public static boolean isCalendarUrl(String url) {
        // a calendar URL ends with .ics or has an extension that maps to text/calendar

        if(url.endsWith(".ics")){
            return true;
        }else if(url.contains(".")){
            String ext = url.substring(url.lastIndexOf(".") + 1);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(ext);
            return "text/calendar".equalsIgnoreCase(type);
        }

        return false;
    }

    /**
     * Emits one "key=value" pair per value, both encoded with Uri.encode and joined with '&': {a:
     * [1, 2]} gives "a=1&a=2". Pair order follows the map's iteration order.
     */
    public static String stringFromQueryParameters(Map<String, List<String>> params) {
        List<String> allParams = new ArrayList<String>();
        for (String key : params.keySet()) {
            List<String> values = params.get(key);
            for (String value : values) {
                allParams.add(Uri.encode(key) + "=" + Uri.encode(value));
            }
        }
        return TextUtils.join("&", allParams);
    }

    public static String urlStringWithoutQuery(String urlString) {
        if (urlString == null) {
            return null;
        }
        int charIndex = urlString.indexOf('?');
        if (charIndex == -1) {
            return urlString;
        } else {
            return urlString.substring(0, charIndex);
        }
    }

    public static String getHostWithPort(Uri uri) {
        String host = uri.getHost();
        int port = uri.getPort();
        if (port != -1) {
            return host + ":" + port;
        }
        return host;
    }

    /**
     * True only when the URL has an extension with a known MIME type outside sWebViewMimeTypes.
     * ".pdf" maps to application/pdf and is external, ".html" is not, and an unknown extension is
     * not.
     */
    public static boolean isExternalType(String strUrl) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = MimeTypeMap.getFileExtensionFromUrl(strUrl);

        // url without file extension is treated as internal
        if (TextUtils.isEmpty(ext)) {
            return false;
        }
        String type = mime.getMimeTypeFromExtension(ext);
        if (TextUtils.isEmpty(type) ||
                sWebViewMimeTypes.contains(type.toLowerCase())) {
            return false;
        }
        return true;
    }
}
