/*
 * Finishes a login flow that returns into the app. Callers run prepLoginRequest on the login
 * bundle first. A cancel action ends the flow at once and returns false. A logout action may
 * delete the stored token, and any other action lets the caller go on to send. send builds the
 * login return API URL, adds the from and referer URLs, and starts an asynchronous request with
 * this object as the OkHttp callback. onResponse turns the body into a LoginResult and then
 * deletes the token, shows the opt-out dialog, or hands a return URL and success flag to the
 * callback.
 */
package welbemex.kurogo.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.fragment.OptOutDialog;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.login.LoginResult;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.utils.LoginUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Handles the special cases of a login request. Requests can be started with
 * the {@link #send} method. The static {@link #prepLoginRequest} method should
 * be called first; if it returns true then you can call {@link #send}.
 */
public class OKLoginRequest implements Callback {
    public static final String TAG = "OKLoginRequest";
    /**
     * Held weakly so a pending request does not keep the activity alive. Once it is cleared, send
     * skips the network call and onResponse drops the response.
     */
    private final WeakReference<FinishLogin> mCallback;
    private final Bundle mExtras;
    private final SharedPreferences mPrefs;

    public interface FinishLogin {
        /**
         * The single exit of the flow: a null URL means go to the app home, and the flag tells
         * whether the login succeeded.
         */
        void handleErrorReturnToAppHome(String returnUrlString, boolean success);
    }

    /**
     * The callback must also be a Context, and an AppCompatActivity for the opt-out dialog, because
     * both casts happen later on it.
     */
    public OKLoginRequest(FinishLogin callback, Bundle extras, SharedPreferences prefs) {
        mExtras = extras;
        mCallback = new WeakReference<>(callback);
        mPrefs = prefs;
    }

    public final void send() {
        try {
            KGONavigationManager.clearLoginRedirect();
            KGOURL loginUrl = KGOURL.forString(mExtras.getString("_kgologin_return_api"));
            // With no return API there is nothing to call, so the method returns without telling
            // the callback.
            if (loginUrl == null) {
                Log.e(TAG, "Login return API not specified");
                return;
            }
            // check for a destination url
            String origin = LoginUtils.decodeUrl(mExtras,
                    "_kgologin_from_url");
            // A value in the extras wins over the saved one. The preference default is the empty
            // string, which TextUtils.isEmpty rejects just like null.
            if (TextUtils.isEmpty(origin)) {
                // try to grab it from shared preferences
                origin = mPrefs.getString("_kgologin_from_url", "");
            }
            // The saved entry is removed whenever an origin is used, even one taken from the
            // extras, so a later login does not pick it up.
            if (!TextUtils.isEmpty(origin)) {
                loginUrl.addParam("_kgologin_from_url", origin);
                // delete it from prefs
                mPrefs
                        .edit()
                        .remove("_kgologin_from_url")
                        .apply();
            }

            origin = LoginUtils.decodeUrl(mExtras, "_kgologin_referer_url");
            if (TextUtils.isEmpty(origin)) {
                // try to grab it from shared preferences
                origin = mPrefs.getString("_kgologin_referer_url", null);
            }
            if (!TextUtils.isEmpty(origin)) {
                loginUrl.addParam("_kgologin_referer_url", origin);
                // delete it from prefs
                mPrefs
                        .edit()
                        .remove("_kgologin_referer_url")
                        .apply();
            }
            // Checked only after the URL is built; if the activity has been collected by now, no
            // request goes out.
            if (mCallback.get() == null) {
                return;
            }
            OKGoConnection.networkAsyncRequest(loginUrl.getAbsoluteString(), this);
        } catch (Exception e) {
            // Any exception while building or sending is only logged, and the callback is never
            // told.
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * @param clearToken should the token be cleared.
     *
     * @return Whether the navigation should continue.
     */
    public static boolean prepLoginRequest(boolean clearToken, FinishLogin callback, Bundle bundle, SharedPreferences prefs) {
        // No action, or one other than cancel and logout, returns true and changes nothing.
        // Example: "logout" with clearToken true and a passing status check deletes the token
        // stored for the bundle's _kgologin_authority and returns true. "cancel" returns false
        // after the callback has been given its return URL.
        String action = bundle.getString("_kgologin_action");
        if (action != null) {
            switch (action) {
                case "cancel":
                    KGONavigationManager.clearLoginRedirect();
                    completeAuthWithExtras(callback, bundle);
                    return false;
                case "logout":
                    KGONavigationManager.clearLoginRedirect();
                    if (clearToken && LoginUtils.checkStatusValue(bundle)) {
                        LoginUtils.deleteToken(prefs,
                                bundle.getString("_kgologin_authority"));
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * A successful status needs a success URL; without one the user is sent home as a failure. The
     * failure URL is passed on even when it is empty.
     */
    private static void completeAuthWithExtras(FinishLogin callback, Bundle bundle) {
        String returnUrlString;
        boolean success = LoginUtils.checkStatusValue(bundle);
        if (success) {
            // returning from successful auth
            returnUrlString = LoginUtils.decodeUrl(bundle, "_kgologin_success_url");
            if (TextUtils.isEmpty(returnUrlString)) {
                callback.handleErrorReturnToAppHome(null, false);
                return;
            }
        } else {
            // returning from unsuccessful auth
            returnUrlString = LoginUtils.decodeUrl(bundle, "_kgologin_failure_url");
        }
        callback.handleErrorReturnToAppHome(returnUrlString, success);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w(TAG, "onFailure");
        if (!KurogoApplication.appIsActive()) {
            // user has left the app, no way to return to the app
            Log.w(TAG, "user left app, no way to return");
            return;
        }
        KurogoError.handleOnFailureCallback((Context) mCallback.get());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (OKGoInterceptor.cancelResponse(response)) {
            return;
        }
        // Taken once as a strong reference so it cannot be cleared partway through the handling
        // below.
        FinishLogin callback = mCallback.get();
        if (callback == null) {
            Log.w(TAG, "user left activity, no way to return");
            response.close();
            return;
        }
        KGONavigationManager.setIsReturningFromLogin(true);
        // For a non-2xx response, the failure URL from the extras is used when the extras carry a
        // status; otherwise the user goes home.
        if (!response.isSuccessful()) {
            Log.w(TAG, "login connection error: " + response.code() + ": " + response.message());
            if (mExtras.containsKey("_kgologin_status")) {
                callback.handleErrorReturnToAppHome(
                        LoginUtils.decodeUrl(
                                mExtras,
                                "_kgologin_failure_url"
                        ),
                        false
                );
            } else {
                callback.handleErrorReturnToAppHome(null, false);
            }
            response.close();
            return;
        }
        if (response.body() == null) {
            return;
        }
        // The body is read in full before the response is closed, since string() consumes the
        // stream.
        String responseBody = response.body().string();
        response.close();
        LoginResult loginReturn = new LoginResult(responseBody);
        Log.i(TAG, "got LoginResult " + loginReturn.mReturnUrl);
        Bundle userInfo = mExtras;
        // The opt-out key is derived from the authority in the response, so opting out is recorded
        // per authority.
        boolean alreadyOptedOut = mPrefs.contains(
                OptOutDialog.getPreferenceKey(loginReturn.mAuthority)
        );
        KGONavigationManager.clearLoginRedirect();
        Context context = (Context) callback;
        // Failed-login branch. It needs the encryption check, an explicit false status (a missing
        // status skips it) and the login action. The token is deleted under the response's
        // authority, or under the bundle's when that is null. With a return URL the flow ends
        // there as a failure; without one it falls through to the checks below.
        if (KGONavigationManager.encryptionCheck(context)
                && loginReturn.mStatus != null
                && !loginReturn.mStatus
                && "login".equals(loginReturn.mAction)) {
            SharedPreferences prefs = AppConfig.getGlobalPreferences();
            String authority = loginReturn.mAuthority;
            if (authority == null) {
                authority = userInfo.getString("_kgologin_authority");
            }
            LoginUtils.deleteToken(prefs, authority);
            if (!TextUtils.isEmpty(loginReturn.mReturnUrl)) {
                callback.handleErrorReturnToAppHome(loginReturn.mReturnUrl, false);
                return;
            } else {
                Log.e(TAG, "login api return url empty");
            }
        }
        // check whether we need to show the opt-out dialog
        if (!TextUtils.isEmpty(loginReturn.mLoginToken)
                && "login".equals(loginReturn.mAction)
                && callback != null
                && KGONavigationManager.encryptionCheck(context)
                && Boolean.TRUE.equals(loginReturn.mStatus)) {
            // Reached only when there is a login token, the login action, the encryption check and
            // a status of true. An empty return URL is filled from the success URL in the extras.
            // Unless the user opted out for this authority, the dialog gets the callback and
            // carries on the flow, and this method returns. If they already opted out, the code
            // falls through to the plain return below.
            if (TextUtils.isEmpty(loginReturn.mReturnUrl)) {
                // fall back to the success url from the extras
                loginReturn.mReturnUrl = LoginUtils.decodeUrl(
                        userInfo,
                        "_kgologin_success_url"
                );
            }
            if (!alreadyOptedOut) {
                // open dialog if not opted out
                Log.d(TAG, "open dialog, return url " + loginReturn.mReturnUrl);
                try {
                    OptOutDialog.newInstance(
                            loginReturn.mAuthority,
                            loginReturn.mLoginToken,
                            loginReturn.mReturnUrl,
                            callback
                    ).show(((AppCompatActivity) callback).getSupportFragmentManager(),
                            OptOutDialog.TAG
                    );
                } catch (Exception e) {
                    Log.d(TAG, "Exception creating OptOutDialog: " + e.toString());
                }
                return;
            }
        }
        // A return URL from the response goes to the callback, with success only for a status of
        // true. Example: status null with a URL gives (url, false). Without a URL, a status in the
        // extras routes through completeAuthWithExtras; otherwise the user goes home.
        if (!TextUtils.isEmpty(loginReturn.mReturnUrl)) {
            if (callback != null) {
                // No status in the response counts as a failed login.
                callback.handleErrorReturnToAppHome(
                        loginReturn.mReturnUrl, Boolean.TRUE.equals(loginReturn.mStatus)
                );
                return;
            }
        } else {
            if (userInfo.containsKey("_kgologin_status")) {
                completeAuthWithExtras(callback, userInfo);
                return;
            }
            // there's an error with the API call, return home
            Log.e(TAG, "error with API call, no URL provided");
            if (callback != null) {
                callback.handleErrorReturnToAppHome(null, false);
            }
        }
    }
}
