/*
 * Shows a login page in a WebView and handles the login results that the server sends back.
 * onViewCreated reads the "url" argument, installs a LoginClient and starts LoadLoginPage, which
 * fetches the page off the main thread and passes the HTML to ReloadTask for display. A URL whose
 * scheme matches the app package name is a server callback rather than a page, and it goes to
 * serverCallback. serverCallback parses the callback extras, may clear the stored opt-in state for
 * the authority, and then either starts an API task or navigates to the success or failure URL.
 * requestLogout sends an OKLoginRequest on behalf of the current activity.
 */
package welbemex.kurogo.fragment;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.api.OKLoginRequest;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.navigation.ui.OKGoFragmentMaker;
import welbemex.kurogo.utils.LoginUtils;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.DefaultWebChromeClient;
import welbemex.kurogo.webview.LoginClient;

import okhttp3.Response;

/*
 * Login fragment manager to handle login popup with an API-generated UI
 */
public class OKLoginFragment extends WebFragment {
    public static final String TAG = "OKLoginFragment";
    /**
     * Taken from the "url" argument in onViewCreated; reloadPage reloads this URL whatever URL it
     * is passed.
     */
    private String mCurrentURL;

    /**
     * The system needs an empty public constructor to recreate the fragment, so arguments go
     * through newInstance instead.
     */
    public OKLoginFragment() {
    }

    /**
     * Static factory method to instantiate a Login WebViewFragment.
     * The {@link LoadLoginPage AsyncTask} performs the loading work
     */
    public static OKLoginFragment newInstance(String fetchURL) {
        // Instantiate a new fragment.
        OKLoginFragment instance = new OKLoginFragment();
        // Save the parameters
        Bundle args = new Bundle();
        // onViewCreated reads this key back; without it the fragment only shows an error toast.
        args.putString("url", fetchURL);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_login, container, false);

        mWebView = (WebView) fragmentView.findViewById(R.id.login_wview);
        mNetworkAlert = (BottomBarLoader) fragmentView.findViewById(R.id.login_bottomBarLoader);

        return fragmentView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ModuleActivity currentActivity = (ModuleActivity) getActivity();

        if (currentActivity != null) {
            DefaultWebChromeClient.enableDefaultWebSettings(currentActivity, mWebView);
        }

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        LoginClient loginClient = new LoginClient(currentActivity);
        mWebView.setWebViewClient(loginClient);

        Bundle args = getArguments();
        if (args != null && args.containsKey("url")) {
            mCurrentURL = args.getString("url");
            if (currentActivity != null) {
                currentActivity.showBottomLoader();
            }
            // execute only queues the task, so the page arrives later through onPostExecute.
            new LoadLoginPage(this, mReferUrl, mCurrentURL).execute();
            if (currentActivity != null) {
                currentActivity.hideBottomLoader();
            }
        } else {
            // With no URL nothing is loaded, and the WebView stays blank behind the toast.
            Log.e(TAG, "Login Fragment has no url parameter");
            Toast.makeText(getContext(), R.string.generic_error_description, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void reloadPage(KGOURL newUrl) {
        FragmentActivity currentActivity = getActivity();
        boolean isModuleActivity = currentActivity instanceof ModuleActivity;
        if (isModuleActivity) {
            ((ModuleActivity) currentActivity).showBottomLoader();
        }
        // newUrl is not used; the reload always targets mCurrentURL with the same referrer.
        new LoadLoginPage(this, mReferUrl, mCurrentURL).execute();
        if (isModuleActivity) {
            ((ModuleActivity) currentActivity).hideBottomLoader();
        }
    }

    /**
     * Can be called from LoadLoginPage.doInBackground on a worker thread, which is why navigation
     * below is posted with runOnUiThread.
     */
    public static void serverCallback(final ModuleActivity ctx, String url) {
        // grants/errors captured here
        Bundle extras = LoginUtils.parseExtras(url);

        boolean wasSuccessful = LoginUtils.checkStatusValue(extras);

        // Comparing from the literal side gives false rather than an exception when the key is
        // absent.
        boolean isLogoutRequest = "cancel".equals(extras.get("_kgologin_action"));

        final KGOURL goTo;

        // The stored state is cleared only for a successful callback that is neither a "cancel"
        // action nor a login request.
        if (!isLogoutRequest && !LoginUtils.isLoginRequest(extras) && wasSuccessful) {
            // on logout remove any CURRENT fingerprint alert for this authority
            SharedPreferences globalPreferences = AppConfig.getGlobalPreferences();
            SharedPreferences.Editor preferences = globalPreferences.edit();

            // reset the dialog status for this authority
            String optinPrefKey = OptOutDialog.getPreferenceKey(extras.getString("_kgologin_authority"));
            // getPreferenceKey appends the site home host, so authority "ldap" on host
            // "m.site.edu" gives the key "ldapm.site.edu".
            preferences.remove(optinPrefKey);

            // remove the stored encrypted value for this authority
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The prefix matches the encrypt service that OptOutDialog starts for this API
                // level, and a single apply commits both removals.
                preferences.remove(EncryptServiceV23.TAG + optinPrefKey).apply();
            } else {
                preferences.remove(EncryptService.TAG + optinPrefKey).apply();
            }
        }

        // Because of the &&, prepLoginRequest runs only when a return API is named; when it
        // succeeds, the API task replaces navigation and the method returns early.
        if (extras.containsKey("_kgologin_return_api")
                && OKLoginRequest.prepLoginRequest(KGONavigationManager.encryptionCheck(ctx), ctx, extras,
                AppConfig.getGlobalPreferences())) {
            // a kgo fetch has been requested
            ctx.runAPITask(url, false);
            return;
        }

        // goTo is null if the chosen URL parameter is missing or does not parse, and that sends
        // the user home with an error toast.
        if (wasSuccessful) {
            // success URL field is optional
            goTo = KGOURL.forString(LoginUtils.decodeUrl(extras, "_kgologin_success_url"));
        } else {
            Log.w(TAG, "auth api call failed?!?");
            goTo = KGOURL.forString(LoginUtils.decodeUrl(extras, "_kgologin_failure_url")); // reset and get alternate target
        }

        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (goTo == null) {
                    Log.e(TAG, "empty login return param");
                    Toast.makeText(ctx, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                    KGONavigationManager.popBackHome(ctx);
                } else {
                    Log.e(TAG, "finish callback " + goTo.getAbsoluteString());
                    // this is the end of an authentication series
                    OKGoFragmentMaker.setBackgroundState();
                    OKGoFragmentMaker.fromKGO(ctx, goTo);
                }
            }
        });
    }

    public static void requestLogout(final String request) {
        // grants/errors captured here
        Bundle extras = LoginUtils.parseExtras(request);
        (new OKLoginRequest((OKLoginRequest.FinishLogin) KurogoApplication.getApplication().sCurrentActivity, extras, AppConfig.getGlobalPreferences())).send();
    }

    /**
     * Fetches the login page synchronously in the background and renders it only if the task is
     * still valid when it completes.
     */
    static class LoadLoginPage extends ReloadTask {

        public LoadLoginPage(OKLoginFragment fragment, String referrer, String url) {
            super(fragment, referrer, url);
        }

        @Override
        protected final String[] doInBackground(Object... params) {
            String[] html = null;
            final OKLoginFragment fragment = (OKLoginFragment) this.mFragment.get();

            if (fragment != null && !TextUtils.isEmpty(mUrlString)) {
                KGOURL goToUrl = KGOURL.forString(mUrlString);

                if (goToUrl == null) {
                    return null;
                }

                String scheme = goToUrl.getScheme();
                // The case-insensitive match on the app package name marks an auth callback; it is
                // handled here, and returning null means nothing is rendered.
                if (scheme != null && scheme.equalsIgnoreCase(AppConfig.getAppPackageName())) {
                    serverCallback((ModuleActivity) fragment.getActivity(), mUrlString);
                    return null;
                }
                // The absolute form of the URL is the one fetched from here on.
                mUrlString = goToUrl.getAbsoluteString();
                // This call blocks until the response arrives, which is acceptable because this
                // method runs off the main thread.
                Response response = OKGoConnection.blockingForceNetwork(fragment.getContext(), mUrlString);

                // cancel(true) makes AsyncTask skip onPostExecute, so an offline fetch displays
                // nothing.
                if (response == null) {
                    // totally disconnected
                    cancel(true);
                    return html;
                }
                // A redirect is closed and dropped without being displayed.
                if (response.isRedirect()) {
                    response.close();
                    return null;
                }
                // An unsuccessful status is only logged; its body is still parsed and shown.
                if (!response.isSuccessful()) {
                    Log.w(TAG, "login response not successful " + response.code());
                }
                // The body is read before close, because closing the response releases it.
                html = OKGoFragmentMaker.getDataFromResponse(response);
                response.close();
            } else {
                cancel(true);
            }
            return html;
        }

        @Override
        protected final void onPostExecute(String[] data) {
            // If the task was cancelled or the app is no longer active, the result is discarded
            // instead of being pushed into the WebView.
            if (isCancelled() || !KurogoApplication.appIsActive()) {
                // end task
                return;
            }
            // A null result comes from a callback URL, a redirect or a failed parse, and
            // ReloadTask never sees it.
            if (data != null) {
                super.onPostExecute(data);
            }
        }
    }
}
