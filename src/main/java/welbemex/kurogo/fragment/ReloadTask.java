/*
 * Runs one background reload of a web fragment's page and hands the result to the fragment on the
 * UI thread. The constructor captures the fragment weakly and snapshots the navigation manager's
 * back-press flag. doInBackground then chooses between a plain blocking request (after a back
 * press) and a forced network request, adding a Referer header when needed. It returns the
 * extracted page data, or null on failure. onPostExecute loads that data into the webview, stops
 * the refresh spinner, applies page options and hides the loader, or shows a generic error.
 */
package welbemex.kurogo.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.data.OKPageOptions;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.navigation.ui.OKGoFragmentMaker;

import okhttp3.Response;

/**
 * Reloads the page of a web fragment, sending the refer URL as "Referer" header when it differs.
 */
public class ReloadTask extends AsyncTask<Object, Void, String[]> {
    public static final String TAG = ReloadTask.class.getSimpleName();
    /**
     * Held weakly so a running task does not keep a destroyed fragment alive; every callback must
     * re-check get() for null.
     */
    final WeakReference<WebFragment> mFragment;
    private final String mReferUrl;
    String mUrlString;
    private boolean isBackPress;

    /**
     * Marks the fragment busy at construction, before execute, so a second reload can see one is
     * already queued; onPostExecute clears the flag only when the fragment still has an
     * AppCompatActivity, onCancelled whenever the fragment is still there.
     */
    public ReloadTask(WebFragment fragment,String referUrl, String urlString ) {
        mFragment = new WeakReference<>(fragment);
        mReferUrl = referUrl;
        mUrlString = urlString;
        fragment.mRequestIsRunning = true;

        // Read once here, so a later change to the global flag does not affect this task; only the
        // back-press branch resets it, after its request has been made.
        isBackPress = KGONavigationManager.getIsBackPress();
    }

    @Override
    protected String[] doInBackground(Object[] params) {
        final WebFragment fragment = mFragment.get();
        // A detached fragment cancels the task and falls through to return null, so onCancelled
        // runs instead of onPostExecute.
        if (fragment == null || fragment.getActivity() == null) {
            cancel(true);
        } else {
            FragmentActivity activity = fragment.getActivity();
            Context context = fragment.getContext();
            Response response;
            if( isBackPress){
                // A Referer is sent only when the refer URL differs from the target; for example,
                // reloading "page" from "page" makes a bare request.
                if(mReferUrl!=null && !mUrlString.equals(mReferUrl)) {
                    // The referer value prefers the parsed URL's external form and falls back to
                    // the raw refer string when parsing or the external form yields null.
                    KGOURL kurl = KGOURL.forString(mReferUrl);
                    if(kurl != null) {
                        String url = kurl.getExternalString();
                        if(url!=null){
                            String requestUrl = OKGoConnection.addHeader(mUrlString, "Referer", url);
                            response = OKGoConnection.makeBlockingRequest(context, requestUrl);
                        }else{
                            String requestUrl = OKGoConnection.addHeader(mUrlString, "Referer", mReferUrl);
                            response = OKGoConnection.makeBlockingRequest(context, requestUrl);
                        }
                    }else{
                        String requestUrl = OKGoConnection.addHeader(mUrlString, "Referer", mReferUrl);
                        response = OKGoConnection.makeBlockingRequest(context, requestUrl);
                    }

                } else {
                    response = OKGoConnection.makeBlockingRequest(context, mUrlString);
                }
                // Cleared only on this path, so the next task built after a back press reads false
                // and takes the forced-network branch.
                KGONavigationManager.setIsBackPress(false);
            }else{
                // Skips the reload while the activity is already loading, so two loads do not race
                // for the same webview; a reload of the page itself (execute(true)) may show that
                // loader of its own and goes on.
                if (params.length == 0 && activity instanceof ModuleActivity &&((ModuleActivity) activity).isLoadingNow()) {
                    cancel(true);
                    return null;
                }
                // Force network request
                if (mReferUrl!=null &&!mUrlString.equals(mReferUrl)) {
                    KGOURL kurl = KGOURL.forString(mReferUrl);
                    if(kurl != null) {
                        String url = kurl.getExternalString();
                        if(url!=null){
                            String requestUrl = OKGoConnection.addHeader(mUrlString, "Referer", url);
                            response = OKGoConnection.blockingForceNetwork(context, requestUrl);
                        }else{
                            String requestUrl = OKGoConnection.addHeader(mUrlString, "Referer", mReferUrl);
                            response = OKGoConnection.makeBlockingRequest(context, requestUrl);
                        }
                    }else{
                        String requestUrl = OKGoConnection.addHeader(mUrlString, "Referer", mReferUrl);
                        response = OKGoConnection.blockingForceNetwork(context, requestUrl);
                    }
                } else {
                    response = OKGoConnection.blockingForceNetwork(context, mUrlString);
                }
            }
            // A null response or a non-2xx status counts as failure; a redirect status lands here
            // as well.
            if (response == null || !response.isSuccessful()) {
                String debugMessage = "null response";
                if (response != null) {
                    debugMessage = String.valueOf(response.code());
                    // Status and headers stay readable once the body is released.
                    response.close();
                }
                Log.w(TAG, "unsuccessful reload task " + debugMessage);
                if (response!= null && response.isRedirect()) {
                    // The Location header is parsed as a KGOURL, and when a ModuleActivity handles
                    // it the task is cancelled. This makes the navigation take over without the
                    // generic error; an unhandled redirect ends in null.
                    String locationString = response.header("Location");
                    KGOURL url = KGOURL.forString(locationString);
                    if (url != null && url.getExternalString() != null) {
                        if (activity instanceof ModuleActivity) {
                            if (KGONavigationManager.handleKGO((ModuleActivity) activity, url)) {
                                cancel(true);
                                return null;
                            }
                        }
                    }
                }
            } else {
                // The data is read from the body before the response is closed, since closing
                // releases the body.
                String[] dataFromResponse = OKGoFragmentMaker.getDataFromResponse(response);
                response.close();
                return dataFromResponse;
            }
        }
        // Null tells onPostExecute the reload failed, which shows the generic error dialog.
        return null;
    }

    /**
     * A cancelled task gets no onPostExecute: the fragment is no longer busy, and the UI is left
     * as it is.
     */
    @Override
    protected void onCancelled(String[] strings) {
        WebFragment fragment = mFragment.get();
        if (fragment != null) {
            fragment.mRequestIsRunning = false;
        }
    }

    @Override
    protected void onPostExecute(String[] strings) {
        super.onPostExecute(strings);

        WebFragment fragment = mFragment.get();
        // The activity stays null when the fragment is gone or its host is not an
        // AppCompatActivity, and then the result is only logged.
        AppCompatActivity activity = null;
        if (fragment != null) {
            if (fragment.getActivity() instanceof AppCompatActivity) {
                fragment.mRequestIsRunning = false;
                activity = (AppCompatActivity) fragment.getActivity();
            }
        }
        if (activity == null || activity.isFinishing() || isCancelled()) {
            Log.w(TAG, "reload task has no context");
        } else {
            if (strings == null) {
                // Covers both a failed or non-redirect response and a redirect the navigation
                // manager did not take.
                KurogoError.genericFailError(activity);
            } else {
                OKGoFragmentMaker.loadResponseIntoWebview(fragment, strings);
                // The refresh layout is the fragment's pull-to-refresh view; page options are
                // looked up by the requested URL and applied only when that layout exists.
                if (fragment.mPullToRefreshLayout != null) {
                    if (fragment.mPullToRefreshLayout.isRefreshing()) {
                        fragment.mPullToRefreshLayout.setRefreshing(false);
                    }
                    if (fragment instanceof OKGoFragment) {
                        OKPageOptions options = OKPageOptions.getOptionsForPage(mUrlString);
                        if (options != null) {
                            ((OKGoFragment) fragment).setOptionsInUi(options);
                        }
                    }
                }
                if (activity instanceof ModuleActivity) {
                    ((ModuleActivity) activity).hideShowActionBar(fragment);
                }
            }

            // The bottom loader is hidden on success and on failure alike, as long as the host
            // activity is live.
            if (activity instanceof ModuleActivity){
                ((ModuleActivity) activity).hideBottomLoader();
            }
        }
    }
}
