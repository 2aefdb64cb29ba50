/*
 * Turns OkHttp results for page loads into UI actions. A failure shows a generic error, except for
 * an auth exception, which is only logged. A response is sorted into a redirect, a page to show, a
 * custom back-pop, or an error toast. The activity is held weakly and dropped when gone or when
 * the app is inactive. OkHttp runs these callbacks on a background thread, so fragment, back-stack
 * and toast work goes through runOnUiThread. handleResponse and callbackFail are public static and
 * take the activity as an argument.
 */
package welbemex.kurogo.navigation.ui;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoInterceptor;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.data.OKPageOptions;
import welbemex.kurogo.utils.DownloadTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

public class OKGoFragmentCallback implements Callback {
    public static final String TAG = OKGoFragmentCallback.class.getSimpleName();

    /**
     * Held weakly so that a pending call does not keep a finished activity in memory.
     */
    private final WeakReference<ModuleActivity> mActivityRef;
    private final KGOURL mKgourl;

    // okhttp uses background thread for callback
    public OKGoFragmentCallback(ModuleActivity moduleActivity, KGOURL url) {
        mActivityRef = new WeakReference<>(moduleActivity);
        this.mKgourl = url;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w(TAG, "onFailure in Fragment Manager");
        if (KurogoApplication.appIsActive()) { // don't show alert dialog to an inactive app
            callbackFail(e, getActivityFromRef(mActivityRef));
        }
    }

    /**
     * Logs the exception's message, or fixed text when e or its message is empty. Any exception
     * other than HttpAuthException, null included, shows KurogoError.genericFailError. Does
     * nothing but log when the activity is null or finishing.
     */
    public static void callbackFail(IOException e, ModuleActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            String message = e != null && !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "Callback Error, fragment manager";
            Log.e(TAG, "callback failure " + message);
            if (e instanceof OKGoInterceptor.HttpAuthException) {
                String errorMessage = e.getMessage();
                Log.w(TAG, "auth exception error message: " + errorMessage);
            } else {
                KurogoError.genericFailError(activity);
            }
        } else {
            Log.e(TAG, "Fragment Manager activity is null");
        }
    }

    @Override
    public void onResponse(Call call, final Response response) {
        handleResponse(getActivityFromRef(mActivityRef), response, mKgourl);
    }

    public static void handleResponse(final ModuleActivity activity, final Response response, final KGOURL kgourl) {
        if (activity == null || activity.isFinishing()) {
            if (response != null) {
                response.close();
            }
            return;
        }
        // When cancelResponse asks to drop the response and the response itself is null, the user
        // still gets the error toast.
        if (OKGoInterceptor.cancelResponse(response)) {
            if (response == null) {
                recoverFromError(activity, "");
            }
            return;
        }

        String redirectLocation = response.header("Location");
        // Index 0 is the page URL, index 1 must be non-empty for the page to be shown, and index 2
        // is compared with the PDF content type.
        String[] newPage = OKGoFragmentMaker.getDataFromResponse(response);

        // Examples: 201 always takes this branch; 302 with a Location header takes it; 302 without
        // Location falls to the next test. 404 with non-empty page data is shown (200 to 499), 999
        // is also shown, and 500 goes to the back-pop or error branch.
        if (response.code() == HttpURLConnection.HTTP_CREATED ||
                (response.code() >= HttpURLConnection.HTTP_MULT_CHOICE && response.code() < HttpURLConnection.HTTP_BAD_REQUEST &&
                        redirectLocation != null && !redirectLocation.isEmpty())) {

            // it's a redirect, NO need to show the redirect response
            activity.showLoaderView(false);

        } else if (((response.code() >= HttpURLConnection.HTTP_OK && response.code() < HttpURLConnection.HTTP_INTERNAL_ERROR) ||
                response.code() == 999) && newPage != null && newPage[1] != null && !newPage[1].isEmpty()) {

            // any valid response, handle it
            KGONavigationManager.clearCustomParentPopTriggered();
            responseIntoFragment(activity, newPage, response.headers(), kgourl);

        } else { // custom back
            // When a custom parent pop is pending, a response that cannot be shown pops the back
            // stack instead of raising an error; the flag is cleared first so it is used only
            // once.
            if (KGONavigationManager.getCustomParentPopTriggered()) {
                KGONavigationManager.clearCustomParentPopTriggered();
                // for back navigation
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        KGONavigationManager.popBackStack(activity);
                    }
                });

            } else {
                // response.message() is the HTTP reason phrase, added on a line below the generic
                // error text.
                recoverFromError(activity, response.message());
            }
        }
        response.close();
    }

    /**
     * A PDF is downloaded through DownloadTask instead of shown. For other types, the page options
     * are parsed here on the callback thread, then the fragment is built and committed on the UI
     * thread with the request's KGOURL and the Referer header.
     */
    private static void responseIntoFragment(final ModuleActivity activity, final String[] newPage, final Headers responseHeaders, final KGOURL kgourl) {
        if (newPage == null) {
            return;
        }

        final OKPageOptions options = OKPageOptions.fromHeaders(responseHeaders.toMultimap());

        if ("application/pdf".equals(newPage[2])) {
            String url = newPage[0];
            DownloadTask.downLoadUrl(activity, url);
            activity.showLoaderView(false);

        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebFragment fragment = OKGoFragmentMaker.makeFragment(activity, options, responseHeaders.get("Referer"), kgourl);
                    OKGoFragmentMaker.commitFragment(activity, kgourl, fragment, newPage);
                }
            });
        }
    }

    /**
     * Also returns null while the app is inactive, so a response that arrives in the background is
     * closed and not shown.
     */
    private static ModuleActivity getActivityFromRef(WeakReference<ModuleActivity> activityRef) {
        ModuleActivity activity = activityRef.get();

        if (activity == null || !KurogoApplication.appIsActive()) {
            Log.w(TAG, "dropping fragment transaction, callback returned to null activity");
            return null;
        }
        return activity;
    }

    /**
     * The toast shows the generic error description, plus msg on a new line when it is non-empty.
     * Calling onResume on a visible web fragment forces a page refresh.
     */
    private static void recoverFromError(final ModuleActivity activity, final String msg) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(activity.getString(R.string.generic_error_description));
        stringBuilder.append(TextUtils.isEmpty(msg) ? "" : ("\n" + msg));
        final String msgString = stringBuilder.toString();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showLoaderView(false);
                WebFragment webFragmentWithErrorMessage = activity.getWebFragment();
                if (webFragmentWithErrorMessage != null && webFragmentWithErrorMessage.isVisible()) {
                    // force a page refresh
                    webFragmentWithErrorMessage.onResume();
                }
                Toast.makeText(activity, msgString, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
