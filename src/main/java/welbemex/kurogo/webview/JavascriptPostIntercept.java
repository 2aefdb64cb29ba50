/*
 * Once the script from getInterceptHeader runs in a page that exposes this object as
 * "interception", it wraps XMLHttpRequest.open and adds capture-phase click and submit listeners.
 * Each hook calls one of the @JavascriptInterface methods, which packs its arguments and forwards
 * them to the client given to the constructor. These calls arrive on the web view's JavaScript
 * thread, not the UI thread.
 */
package welbemex.kurogo.webview;

import android.webkit.JavascriptInterface;

/**
 * JS bridge ("interception") that tells the web view client what the page does next: a link
 * click, an AJAX request or a form submission. getInterceptHeader is the script that reports
 * them; it hooks a page once.
 */
public class JavascriptPostIntercept {

    public interface JavascriptPostInterceptInterface {
        void setLastLinkClick(String url);
        void nextMessageIsAjaxRequest(AjaxRequestContents contents);
        void nextMessageIsFormRequest(FormRequestContents contents);
    }

    public static class AjaxRequestContents {
        public final String mMethod;

        AjaxRequestContents(String method) {
            mMethod = method;
        }
    }

    /**
     * mJson holds the JSON text of the form's named fields, mapped to their values.
     */
    public static class FormRequestContents {
        public final String mMethod;
        public final String mAction;
        public final String mJson;

        FormRequestContents(String method, String action, String json) {
            mMethod = method;
            mAction = action;
            mJson = json;
        }
    }

    private final JavascriptPostInterceptInterface mInterface;

    /**
     * The client must implement JavascriptPostInterceptInterface; with a null client, every bridge
     * call is dropped.
     */
    public JavascriptPostIntercept(OKWebViewClient client) {
        mInterface = client;
    }

    public static String getInterceptHeader() {
        // The script does nothing until the bridge is exposed as window.interception. A submit
        // with no method reports 'GET' and one with no action reports the page URL. Fields without
        // a name are skipped, and a repeated name keeps its last value, so a field q holding cats
        // gives {"q":"cats"}.
        return "(function(){if(window.__kgoIntercept||!window.interception)return;window.__kgoIntercept=true;"
                + "var open=XMLHttpRequest.prototype.open;"
                + "XMLHttpRequest.prototype.open=function(m){interception.ajaxRequest(String(m));return open.apply(this,arguments);};"
                + "document.addEventListener('click',function(e){var a=e.target.closest&&e.target.closest('a');"
                + "if(a&&a.href)interception.linkClick(a.href);},true);"
                + "document.addEventListener('submit',function(e){var f=e.target,d={};"
                + "for(var i=0;i<f.elements.length;i++){var el=f.elements[i];if(el.name)d[el.name]=el.value;}"
                + "interception.formRequest(f.method||'GET',f.action||location.href,JSON.stringify(d));},true);})();";
    }

    /**
     * href is the anchor's resolved absolute URL, reported before the page's own handlers run.
     */
    @JavascriptInterface
    public void linkClick(String href) {
        if (mInterface != null) {
            mInterface.setLastLinkClick(href);
        }
    }

    /**
     * Reported from open, before send, so only the method is known.
     */
    @JavascriptInterface
    public void ajaxRequest(String method) {
        if (mInterface != null) {
            mInterface.nextMessageIsAjaxRequest(new AjaxRequestContents(method));
        }
    }

    @JavascriptInterface
    public void formRequest(String method, String action, String json) {
        if (mInterface != null) {
            mInterface.nextMessageIsFormRequest(new FormRequestContents(method, action, json));
        }
    }
}
