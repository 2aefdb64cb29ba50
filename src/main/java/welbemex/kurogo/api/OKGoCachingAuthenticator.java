/*
 * Answers HTTP Basic or Digest challenges for OkHttp using credentials saved by request URL or by
 * realm. When none are saved, or the delegate builds no request, it shows HttpAuthDialog and gives
 * up the current request by returning null. loginFromDialog then saves what the user typed, builds
 * an authenticated copy of the challenged request and sends it through OKGoConnection. Both
 * delegates read the one static sSharedCredentials object, so credentials are copied into it just
 * before delegating. The constructor creates the delegates, which authenticate and
 * authenticateFromDialog need.
 */
package welbemex.kurogo.api;

import android.text.TextUtils;
import android.util.Log;

import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.KGOCallbacksSuperActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.fragment.HttpAuthDialog;
import welbemex.kurogo.navigation.ui.OKGoFragmentMaker;

import okhttp3.Authenticator;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Challenge;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class OKGoCachingAuthenticator implements Authenticator {
    public final static String TAG = OKGoCachingAuthenticator.class.getSimpleName();
    /**
     * Counts the current response plus all earlier ones in the chain. With 3, the third challenge
     * in a row is refused.
     */
    private final int maxRetries = 3;

    /**
     * Its initial user name and password are overwritten before each delegated authentication.
     */
    public static final Credentials sSharedCredentials = new Credentials("user", "password");

    /**
     * Keyed by the lower-case scheme names "basic" and "digest"; filled by the constructor.
     */
    public static final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

    /**
     * Static, so each new instance replaces the delegates used by every instance.
     */
    protected static DigestAuthenticator mDigestAuthenticator = null;
    protected static BasicAuthenticator mBasicAuthenticator = null;

    private static String mOriginalUrl = null;
    /**
     * Read from OkHttp threads and written from the dialog path, so access is synchronized.
     */
    private final static Map<String, Credentials> mCredentialsByURL = Collections.synchronizedMap(new HashMap<>());
    /**
     * Fallback store keyed by challenge realm, consulted when the URL entry is missing or
     * incomplete.
     */
    private final static Map<String, Credentials> mCredentialsByRealm = Collections.synchronizedMap(new HashMap<>());

    /**
     * The URL entry wins only when both its user name and password are non-empty; otherwise the
     * realm entry is tried. Null is returned unless the chosen entry has both. Example: a URL
     * entry with an empty password and a complete realm entry returns the realm entry.
     */
    public static Credentials getCredential(final String url, final String realm) {
        Credentials credential = mCredentialsByURL.get(url);

        if (null == credential || TextUtils.isEmpty(credential.getUserName()) || TextUtils.isEmpty(credential.getPassword())) {
            // try by realm
            credential = mCredentialsByRealm.get(realm);
        }

        if (null != credential && !TextUtils.isEmpty(credential.getUserName()) && !TextUtils.isEmpty(credential.getPassword())) {
            // there are valid credentials saved
            return credential;
        }

        return null;
    }

    public Request authenticate(Route route, Response response) throws IOException {
        int responseCount = 1;

        // The first challenge gives a count of 1 and one earlier retry gives 2. A third challenge
        // reaches maxRetries.
        for (Response priorResponse = response.priorResponse(); priorResponse != null; priorResponse = priorResponse.priorResponse()) {
            responseCount++;
        }

        if (responseCount >= maxRetries) {
            Log.w(TAG, "max retries");
            KGOCallbacksSuperActivity.showToastErrorFromCallback(R.string.generic_error_description);
            // Returning null tells OkHttp to stop retrying and hand the challenged response back
            // to the caller.
            return null;
        }

        Response priorResponse = response;
        // Only the first challenge listed by the server is used.
        Challenge challenge = getChallengeFromResponse(priorResponse);

        if (challenge == null) {
            KGOCallbacksSuperActivity.showToastErrorFromCallback(R.string.generic_error_description);
            return null;
        }

        HttpUrl url = priorResponse.request().url();

        if (url.scheme() == null) {
            throw new IOException();
        }

        mOriginalUrl = url.toString();
        String realm = challenge.realm();
        Credentials credentials = getCredential(mOriginalUrl, realm);

        if (credentials == null) {
            Log.e(TAG, "no credentials");
            // No saved credentials, so the user is asked. The dialog path sends its own new
            // request, so this one ends here.
            showDialog(response, route);
            return null;
        }

        // Any scheme other than "basic" goes to the Digest delegate.
        String scheme = challenge.scheme().toLowerCase();
        Request newRequest = null;

        // need to make it shared for all items; held until the delegate has read it, so that a
        // challenge on another thread can't put its own credentials in between.
        synchronized (sSharedCredentials) {
            sSharedCredentials.setUserName(credentials.getUserName());
            sSharedCredentials.setPassword(credentials.getPassword());

            if ("basic".equals(scheme)) {
                newRequest = mBasicAuthenticator.authenticate(route, priorResponse);
            } else {
                newRequest = mDigestAuthenticator.authenticate(route, priorResponse);
            }
        }

        if (null != newRequest) {
            // FORCE_NETWORK keeps the retried request from being answered out of the HTTP cache.
            return newRequest.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build();
        }
        Log.e(TAG, "bad credentials? " + credentials.getUserName());
        // A null from the delegate is handled like missing credentials: the user is asked again.
        showDialog(response, route);
        return null;
    }

    /**
     * OkHttp fills challenges from WWW-Authenticate on a 401 or Proxy-Authenticate on a 407; for
     * other codes the list is empty and null is returned.
     */
    private static Challenge getChallengeFromResponse(Response response) {
        List<Challenge> challenges = response.challenges();

        if (challenges.isEmpty()) {
            return null;
        }

        return challenges.get(0);
    }

    /**
     * Carries the challenged response and its route through the dialog, so loginFromDialog can
     * rebuild the request later.
     */
    public class DialogMaker {
        public Response mDialogResponse = null;
        public Route mDialogRoute = null;
    }

    private void showDialog(Response dialogResponse, Route dialogRoute) {
        DialogMaker netObjects = new DialogMaker();
        netObjects.mDialogResponse = dialogResponse;
        netObjects.mDialogRoute = dialogRoute;

        Challenge challenge = getChallengeFromResponse(dialogResponse);

        String host = dialogResponse.request().url().host();
        // Callers reach here only after a challenge was found, so challenge is non-null on these
        // paths.
        String realm = challenge.realm();

        HttpAuthDialog dialogFragment = HttpAuthDialog.newInstance(host, realm);
        dialogFragment.mNetObjects = netObjects;

        // The dialog is attached to whichever activity the application currently records as
        // current.
        dialogFragment.show(KurogoApplication.getApplication().sCurrentActivity.getSupportFragmentManager(), HttpAuthDialog.TAG);
    }

    /**
     * Closes the held response and does nothing more when the activity is gone or finishing.
     * Otherwise it saves the credentials, builds an authenticated request and sends it
     * asynchronously. Every path closes the held response once the outcome is known.
     */
    public static void loginFromDialog(ModuleActivity ctx, String username, String password, final DialogMaker netObjects) {
        if (ctx == null || ctx.isFinishing()) {
            if (null != netObjects.mDialogResponse) {
                netObjects.mDialogResponse.close();
            }

            return;
        }

        final Credentials credential = new Credentials(username, password);
        // need to make it shared for all items.

        sSharedCredentials.setUserName(credential.getUserName());
        sSharedCredentials.setPassword(credential.getPassword());

        Response priorResponse = netObjects.mDialogResponse;
        Challenge challenge = getChallengeFromResponse(priorResponse);

        // Defaults to an empty string, so the callback never holds a null realm.
        String realm = "";

        if (null != challenge && null != challenge.realm()) {
            realm = challenge.realm();
        }

        String url = netObjects.mDialogResponse.request().url().toString();
        String realmFromChallenge = challenge.realm();

        if (!TextUtils.isEmpty(url)) {
            // Saved before the server confirms them, so later challenges for this URL or realm are
            // answered by authenticate without a dialog. A non-successful reply removes them
            // again.
            mCredentialsByURL.put(url, credential);
        }

        if (!TextUtils.isEmpty(realmFromChallenge)) {
            mCredentialsByRealm.put(realmFromChallenge, credential);
        }

        final Request authenticatedRequest = authenticateFromDialog(netObjects, challenge);

        if (null != authenticatedRequest) {
            final String finalRealm = realm;
            // The held dialog response stays open until this request finishes and is closed in
            // every branch.
            OKGoConnection.asyncAuthRequest(authenticatedRequest, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(HttpAuthDialog.TAG, "http authentication failure " + e.getMessage());
                    KGOCallbacksSuperActivity.showToastErrorFromCallback(R.string.fingerprint_auth_failed);

                    if (null != netObjects.mDialogResponse) {
                        netObjects.mDialogResponse.close();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // When OKGoInterceptor.cancelResponse reports true, the reply is dropped and
                    // only the held response is closed.
                    if (OKGoInterceptor.cancelResponse(response)) {
                        if (null != netObjects.mDialogResponse) {
                            netObjects.mDialogResponse.close();
                        }

                        return;
                    }

                    if (response.isSuccessful()) {
                        boolean appIsActive = KurogoApplication.appIsActive();

                        if (!appIsActive) {
                            Log.e(TAG, "http authentication - no activity to load response");

                            if (null != netObjects.mDialogResponse) {
                                netObjects.mDialogResponse.close();
                            }

                            // No activity can show the result, so the stored original URL is reset
                            // to an empty string.
                            mOriginalUrl = "";
                            return;
                        }

                        OKGoFragmentMaker.fromHttpAuthLogin(ctx, response, response.request().url().host(), finalRealm);
                    } else {
                        Log.e(TAG, "http auth dialog response failed " + response.code() + ": " + response.message());
                        KGOCallbacksSuperActivity.showToastErrorFromCallback(R.string.fingerprint_auth_failed);
                        // remove cred
                        String url = response.request().url().toString();

                        if (!TextUtils.isEmpty(url)) {
                            mCredentialsByURL.remove(url);
                        }

                        if (!TextUtils.isEmpty(finalRealm)) {
                            mCredentialsByRealm.remove(finalRealm);
                        }
                    }

                    if (null != netObjects.mDialogResponse) {
                        netObjects.mDialogResponse.close();
                    }
                }
            });
        } else {
            // A generic error is shown only when the held request carried no Authorization header.
            // After authenticateFromDialog has blanked an existing header, its value is "", not
            // null, so the retry branch is taken.
            if (null == netObjects.mDialogResponse.request().header("Authorization")) {
                KGOCallbacksSuperActivity.showToastErrorFromCallback(R.string.generic_error_description);
                Log.e(TAG, "loginFromDialog failed");
            } else {
                Log.w(TAG, "loginFromDialog will retry with a call to the original request");
            }

            if (null != netObjects.mDialogResponse) {
                netObjects.mDialogResponse.close();
            }
        }
    }

    /**
     * Lower-cases the scheme, then uses the Basic delegate for "basic" and the Digest delegate for
     * anything else. Returns null when there is no challenge or scheme, or when the delegate
     * throws an IOException, which is logged.
     */
    private static Request authenticateFromDialog(final DialogMaker netObjects, Challenge challenge) {
        Request authenticatedRequest = null;
        String scheme = null != challenge ? challenge.scheme() : null;

        if (null != scheme) {
            scheme = scheme.toLowerCase();

            // clear a previously sent Authorization header before authenticating again
            if (null != netObjects.mDialogResponse.request().header("Authorization")) {
                // header() replaces every existing Authorization value with an empty one. The
                // rebuilt response is stored back into netObjects, so the delegate and the later
                // checks and closes in loginFromDialog all see it.
                Request withoutAuthorization = netObjects.mDialogResponse.request()
                             .newBuilder()
                             .header("Authorization", "")
                             .build();
                netObjects.mDialogResponse = netObjects.mDialogResponse.newBuilder().request(withoutAuthorization).build();
            }

            try {
                if ("basic".equals(scheme)) {
                    authenticatedRequest = mBasicAuthenticator.authenticate(netObjects.mDialogRoute, netObjects.mDialogResponse);
                } else {
                    authenticatedRequest = mDigestAuthenticator.authenticate(netObjects.mDialogRoute, netObjects.mDialogResponse);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "no scheme, need to know type");
        }

        return authenticatedRequest;
    }

    /**
     * Both delegates wrap the same static sSharedCredentials, so writing to it changes what each
     * delegate sends.
     */
    public OKGoCachingAuthenticator() {
        mBasicAuthenticator = new BasicAuthenticator(sSharedCredentials);
        authCache.put("basic", mBasicAuthenticator);

        mDigestAuthenticator = new DigestAuthenticator(sSharedCredentials);
        authCache.put("digest", mDigestAuthenticator);
    }
};
