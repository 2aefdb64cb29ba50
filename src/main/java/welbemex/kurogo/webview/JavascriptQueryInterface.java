package welbemex.kurogo.webview;

import java.lang.ref.WeakReference;

/**
 * Object a KgouiWebView gives its pages under a name ("customQuery").
 */
public class JavascriptQueryInterface {

    final WeakReference<KgouiWebView> mWebView;
    final String mName;

    public JavascriptQueryInterface(KgouiWebView webView, String name) {
        // Weak, so holding this object does not keep the web view alive.
        mWebView = new WeakReference<>(webView);
        mName = name;
    }
}
