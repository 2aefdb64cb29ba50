/*
 * Sets up a WebView that renders app pages: software rendering, no HTTP cache, the app's own user
 * agent, and a client that sends every link the user follows to DroidUtils.openURL instead of
 * loading it in place.
 */
package welbemex.kurogo.utils;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import welbemex.kurogo.application.AppConfig;

public class HttpUtils {

    public static void setWebView(WebView webView) {
        // render the web view in software
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUserAgentString(AppConfig.getApplicationUserAgent());
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // hand every link to an external app
                DroidUtils.openURL(view.getContext(), url);
                // Returning true tells the WebView not to load the URL itself.
                return true;
            }
        });
    }
}
