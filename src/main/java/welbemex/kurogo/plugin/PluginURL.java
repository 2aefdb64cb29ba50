/*
 * A KGOURL whose plugin name is the first path segment of its original string.
 */
package welbemex.kurogo.plugin;

import android.net.Uri;

import java.util.List;

import welbemex.kurogo.kgourl.KGOURL;

public class PluginURL extends KGOURL {
    
    public static final String TAG = "PluginURL";

    public PluginURL(String url) {
        super(url);
    }
    
    public final String getPluginName() {
        Uri uri = Uri.parse(getOriginalString());

        List<String> pathSegments = uri.getPathSegments(); // does not include query params
        if (pathSegments.size() > 0) {
            return pathSegments.get(0);
        }
        
        return null;
    }
    
}
