package welbemex.kurogo.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.Constants;
import welbemex.kurogo.fragment.OKLoginFragment;

/**
 * Web view client of the login page: the in-app login return (Constants.PLAIN_URL_NO_TABS) goes
 * to OKLoginFragment.serverCallback instead of loading; every other URL loads.
 */
public class LoginClient extends WebViewClient {

    /**
     * Weak, so the client does not keep a destroyed activity alive.
     */
    private final WeakReference<ModuleActivity> mActivity;

    public LoginClient(ModuleActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A prefix match: any path after the return prefix counts as a login return.
        if (url != null && url.startsWith(Constants.PLAIN_URL_NO_TABS)) {
            ModuleActivity activity = mActivity.get();
            if (activity != null) {
                OKLoginFragment.serverCallback(activity, url);
            }
            // True even when the activity is gone, so the return URL is never loaded in the page.
            return true;
        }
        return false;
    }
}
