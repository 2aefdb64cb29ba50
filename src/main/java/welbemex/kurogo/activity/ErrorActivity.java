/*
 * Shows an error screen for a KurogoError. newInstance does not start the screen; it returns an
 * intent that holds the error's title and an HTML body as extras. For an HTTP 410 error the body
 * comes from a bundled HTML resource; for any other error it is built from the title and
 * description. onCreate reads the extras back, sets the title text and loads the HTML into a
 * WebView. The WebView's clients take over every link tap and copy the page title to the action
 * bar. Menu taps and searches go to the parent class first, and then this screen finishes.
 */
package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.HashMap;

import welbemex.kurogo.R;
import welbemex.kurogo.error.KurogoConnectionError;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.error.KurogoHttpError;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.utils.StringUtils;

public class ErrorActivity extends PluginActivity {

    /*
     * Extra holding the HTML-formatted text shown as the message for the error.
     */
    private static final String ERROR_MESSAGE_HTML = "error_html";
    /**
     * Extra key for the title.
     */
    private static final String ERROR_MESSAGE_TITLE = "error_title";

    /**
     * The caller must start the returned intent. The layout id is passed as the "LayoutResource"
     * extra, and ERROR_MESSAGE_HTML is always set on both branches.
     */
    public static final Intent newInstance(Context context, KurogoError error) {

        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("LayoutResource", R.layout.activity_error);

        if (error.mTitle != null) {
            intent.putExtra(ERROR_MESSAGE_TITLE, error.mTitle);
        }

        // Only a KurogoHttpError whose code is 410 (HTTP_GONE) uses the template. A 410 on any
        // other error type falls through to the generic page. The resource is loaded with an empty
        // parameter map.
        if (error instanceof KurogoHttpError && error.mCode == HttpURLConnection.HTTP_GONE) {
            // let's map the server returned HTTP error code to a local HTML.
            HashMap<String, String> params = new HashMap();
            String errorServerGoneString = StringUtils.getStringFromHTMLResource(context, R.raw.server_gone, params);
            intent.putExtra(ERROR_MESSAGE_HTML, errorServerGoneString);
        } else {
            // Otherwise, display the error's title and description
            StringBuilder builder = new StringBuilder();
            // The title and description go into the markup as they are, so any tags they hold are
            // rendered. A null part leaves its element empty: a title "T" with a null description
            // gives "<html><head><title>T</title></head><body></body></html>".
            builder.append("<html><head><title>");
            if (error.mTitle != null) {
                builder.append(error.mTitle);
            }
            builder.append("</title></head><body>");
            if (error.getDescription() != null) {
                builder.append(error.getDescription());
            }
            builder.append("</body></html>");
            intent.putExtra(ERROR_MESSAGE_HTML, builder.toString());
        }

        return intent;
    }

    /**
     * Returns true in only two cases: an HTTP error with code 410, or a connection error with code
     * 114. Every other type and code gives false. Of the two, newInstance swaps in a template only
     * for the 410 case.
     */
    public static boolean hasTemplateForError(KurogoError error) {

        if (error instanceof KurogoHttpError) {
            switch (error.mCode) {
                case HttpURLConnection.HTTP_GONE:
                    return true;
            }
        } else if (error instanceof KurogoConnectionError) {
            switch (error.mCode) {
                case 114:
                    return true;
            }
        }
        return false;
    }

    /**
     * The parent class handles the tap first; finishing afterwards takes the error screen off the
     * stack.
     */
    @Override
    public void menuClick(View view) {
        super.menuClick(view);
        ErrorActivity.this.finish();
    }

    @Override
    public void runSearch(KGOURL URL) {
        super.runSearch(URL);
        ErrorActivity.this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        TextView titleTV = (TextView) findViewById(R.id.errorActivityTitleText);
        Intent intent = getIntent();

        // With no title extra, the text already in the layout stays as it is.
        if (bundle.containsKey(ERROR_MESSAGE_TITLE)) {
            titleTV.setText(bundle.getString(ERROR_MESSAGE_TITLE));

        }

        TextView messageTV = (TextView) findViewById(R.id.errorActivityDescriptionText);
        // newInstance never writes "error_message", so for intents built there the plain-text view
        // is always hidden and the WebView carries the message.
        if (bundle.containsKey("error_message")) {
            messageTV.setText(bundle.getString("error_message"));

        } else {
            messageTV.setVisibility(View.GONE);

        }

        String messageSource = intent.getStringExtra(ERROR_MESSAGE_HTML);
        if (messageSource != null) {
            WebView errorDescriptionWebView = (WebView)findViewById(R.id.errorActivityDescriptionWebView);
            errorDescriptionWebView.setWebViewClient(new ErrorWebViewClient());
            errorDescriptionWebView.setWebChromeClient(new ErrorWebChromeClient());
            errorDescriptionWebView.setVisibility(View.VISIBLE);
            // A null base URL is passed, and the body is read as UTF-8 HTML.
            errorDescriptionWebView.loadDataWithBaseURL(null, messageSource, "text/html", "utf-8", null);
        }

    }

    private class ErrorWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            String scheme = uri.getScheme();
            if (scheme != null && scheme.equals("kgonative")) {
                if (uri.getHost().equals("resetserver")) {
                    KurogoSite.resetToConfiguredRootServer();
                }
            }
            return true;
        }
    }

    private class ErrorWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // A null or empty page title is ignored, and the action bar keeps its current title.
            if (title != null && title.length() > 0) {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setTitle(title);
            }
        }
    }
}
