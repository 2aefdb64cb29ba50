/*
 * Performs the site hello request and copies its answer into global app and site state.
 * OKHelloTask calls makeBlockingRequest on a background thread and then handleHelloResponse, which
 * reads the body and hands it, with this object, to the ApiResponseParser. parseResponse receives
 * the decoded JSON and stores the version, URLs, authority, messaging module ID and capabilities
 * in AppConfig, KurogoSite and SiteLocationListener. makeRequest is the asynchronous route into
 * the same handler through onResponse. Two static volatile flags, shared by every instance and
 * read by OKHelloTask, record whether a hello is running and whether the last one was dropped or
 * failed.
 */
package welbemex.kurogo.api;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.fragment.SplashFragment;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteLocationListener;
import welbemex.kurogo.utils.DialogUtils;
import welbemex.kurogo.utils.StringUtils;
import welbemex.kurogo.utils.UrlUtils;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OKHello extends OKRequest {

    public static final String TAG = OKHello.class.getSimpleName();

    /**
     * When false, getSplash always returns null, and a parse error in handleHelloResponse is only
     * logged: it is neither sent as a site error nor routed to the splash location prompt.
     */
    public boolean shouldRedirectToHome = true;

    // true while a hello request is in progress
    private static volatile boolean mHelloRequestInProgress = false;
    // whether the last hello request has failed or not
    private static volatile boolean mLastHelloRequestFailed = false;
    // Set when hello answers code 9; OKHelloTask then leaves the follow-up to the location prompt.
    boolean requiresLocation = false;

    OKHello() {
        // used the init OKRequest to create the url
        super("kurogo", "hello");

        if (mParser == null) {
            mParser = new ApiResponseParser();
        }
    }

    @Override
    public final void makeRequest() {
        // Passes this object as the callback, so the reply comes back through onResponse.
        OKGoConnection.networkAsyncRequest(this.getUrl(), this);
    }

    @Override
    public final Response makeBlockingRequest(Context context) {
        // Held weakly so the activity can be collected while the request runs; getSplash and the
        // failure dialog in handleHelloResponse read it back.
        mContext = new WeakReference<>(context);
        // force network fetch
        return OKGoConnection.blockingForceNetwork(context, this.getUrl());
    }

    @Override
    public final boolean parseResponse(JsonNode helloJson) {
        // Returns false only for a null argument; each key is optional, and a missing or JSON-null
        // key leaves the earlier setting untouched.
        boolean success = false;
        if (helloJson != null) {
            JsonNode node;
            node = helloJson.get("version");
            if (node != null && !node.isNull()) {
                AppConfig.setAppVersion(node.asText());
            }
            node = helloJson.get("appURL");
            if (node != null && !node.isNull()) {
                AppConfig.setAppUrl(node.asText());
            }

            node = helloJson.get("rootURL");
            if (node != null && !node.isNull()) {
                String rootUrl = StringUtils.stripTrailing(node.asText(), "/");

                // Runs only when no app URL is known after the appURL step above.
                if (AppConfig.getAppUrl() == null) {
                    // fall back to the scheme and host of the root URL
                    try {
                        // Any exception from parsing or building the URL is caught, leaving the
                        // app URL unset while the rest of the parse continues.
                        Uri parsedBaseUrl = Uri.parse(rootUrl);
                        AppConfig.setAppUrl(parsedBaseUrl.getScheme() + "://" + UrlUtils.getHostWithPort(parsedBaseUrl));
                    } catch (Exception e) {
                        String message = "Error setting app URL: ";
                        message += e.toString();
                    }
                }
                // A separate try, so a failing setBaseUrl does not stop homeURL, authority,
                // modules and capabilities from being read.
                try {
                    KurogoSite.setBaseUrl(rootUrl);
                } catch (Exception e) {
                    String message = "Exception in Hello parseResponse: ";
                    message += e.toString();
                }
            }

            node = helloJson.get("homeURL");
            if (node != null && !node.isNull()) {
                KurogoSite.setHomeURL(node.asText());
            }

            node = helloJson.get("authority");
            if (node != null && !node.isNull()) {
                KurogoSite.setAuthorityID(node.asText());
                String message = "Authority: ";
                message += KurogoSite.getAuthorityID();
            }

            node = helloJson.get("authfailedURL");
            if (node != null && !node.isNull()) {
                KurogoSite.setAuthFailURL(node.asText());
            }

            node = helloJson.get("modules");
            if (node != null && !node.isNull()) {
                OKHello.parseModuleList(node);
            }

            // Each capability is applied only when both the capabilities object and that key are
            // present.
            node = helloJson.get("capabilities");
            if (node != null && !node.isNull()) {
                JsonNode geoFencing = node.get("continuous-geolocation");
                if (geoFencing != null && !geoFencing.isNull()) {
                    SiteLocationListener.setRequiresGeolocation(geoFencing.asBoolean());
                }

                JsonNode externalLinks = node.get("outbound-links");
                if (externalLinks != null && !externalLinks.isNull()) {
                    AppConfig.setSupportsExternalLinkAnalytics(externalLinks.asText());
                }
            }

            // Set whichever keys were found, so an empty object still counts as success.
            success = true;
        }

        return success;
    }

    /**
     * Looks up the fragment in R.id.content_frame of a ModuleActivity: the stored context if it is
     * one, otherwise the application's current activity if that is one. Returns null when the app
     * is inactive, shouldRedirectToHome is false, or neither activity is a ModuleActivity. Expects
     * mContext to be set, as it is dereferenced without a check; callers compare the tag with
     * SplashFragment.TAG before casting.
     */
    public final Fragment getSplash() {
        if (KurogoApplication.appIsActive() && shouldRedirectToHome) {
            Context context = mContext.get();
            if (!(context instanceof ModuleActivity)) {
                if (KurogoApplication.getApplication().sCurrentActivity instanceof ModuleActivity) {
                    return ((ModuleActivity) KurogoApplication.getApplication().sCurrentActivity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
                } else {
                    return null;
                }
            } else {
                return ((ModuleActivity) context).getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }

        return null;
    }

    /**
     * Handles a reply in one of four ways: an inactive app drops it and marks the hello failed; a
     * non-successful code 9 goes to the splash location prompt; a successful body is parsed and
     * the site info saved or the parse error handled; any other non-successful code shows a retry
     * dialog. Every path clears mHelloRequestInProgress before returning, so another hello can
     * start.
     */
    public final void handleHelloResponse(Response response) {
        if (KurogoApplication.appIsActive()) {
            if (!response.isSuccessful() && response.code() == 9) {
                Log.w(TAG, "Completing hello requires location");
                requiresLocation = true;
                Fragment splashFragment = getSplash();

                // Only the splash screen has onHelloLocation; any other fragment in the content
                // frame leads to the resend below.
                if (splashFragment != null && SplashFragment.TAG.equals(splashFragment.getTag())) {
                    ((SplashFragment) splashFragment).onHelloLocation();
                } else {
                    Log.w(TAG,"got a splash fragment? "+(splashFragment != null));
                    // Resent from the current activity only when it is a ModuleActivity; with any
                    // other in front, resendWithoutPermission is given null and sends nothing.
                    AppCompatActivity current = KurogoApplication.getApplication().sCurrentActivity;
                    SplashFragment.resendWithoutPermission(current instanceof ModuleActivity ? (ModuleActivity) current : null);
                }

                if (response.body() != null) {
                    response.close();
                }
                mLastHelloRequestFailed = false;
                mHelloRequestInProgress = false;
                return;
            }
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String responseString = null;
                    try {
                        // On an IOException the hello ends here without changing
                        // mLastHelloRequestFailed.
                        responseString = responseBody.string();
                    } catch (IOException e) {
                        mHelloRequestInProgress = false;
                        e.printStackTrace();
                        Log.e(TAG,"hello response body is bad");
                        response.close();
                        return;
                    }

                    // False means a parse failure, with the details left in mParser.mParseError.
                    boolean success = mParser.parseResponseJSON(responseString, this);

                    if (!success) {
                        KurogoError error = mParser.mParseError;
                        Log.e(TAG, "Error parsing hello" + error.mTitle);
                        if (shouldRedirectToHome) {
                            // error code 9: the site authority requires a location
                            if (9 == error.mCode) {
                                Log.w(TAG, "Parse error, hello requires location");
                                // requiresLocation stops OKHelloTask.onPostExecute from starting
                                // the follow-up requests; without a splash fragment showing, the
                                // method falls through to the common cleanup at the end.
                                requiresLocation = true;
                                Fragment splashFragment = getSplash();
                                if (splashFragment != null && SplashFragment.TAG.equals(splashFragment.getTag())) {
                                    mHelloRequestInProgress = false;
                                    ((SplashFragment) splashFragment).onHelloLocation();
                                    return;
                                }
                            } else {
                                // Cleared before the error is sent as well: the splash shows no
                                // error while a hello is in progress.
                                mHelloRequestInProgress = false;
                                KurogoSite.sendSiteError(error);
                            }
                        }
                    } else {
                        // The X-Kurogo-Device header is stored only while no device string is set;
                        // once a non-empty value is kept, later hellos do not replace it.
                        if (TextUtils.isEmpty(KurogoSite.getDeviceString())) {
                            KurogoSite.setDeviceString(response.header("X-Kurogo-Device"));
                        }
                        KurogoSite.saveSiteInfo();
                    }
                }
            } else {
                // Any other non-successful status: an alert is posted to the UI thread whose
                // button resets the site to the configured root server and starts a new
                // OKHelloTask.
                Log.w(TAG, "response was not successful: " + response.code());
                if (mContext != null) {
                    final AppCompatActivity activity = (AppCompatActivity) mContext.get();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showAlertWithClickListener(activity,
                                        activity.getString(R.string.error_site_switch_failed),
                                        activity.getString(R.string.error_site_switch_failed_description),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                KurogoSite.resetToConfiguredRootServer();
                                                // That task cancels itself if
                                                // mHelloRequestInProgress is still set when it runs.
                                                new OKHelloTask(activity).execute();
                                            }
                                        });
                            }
                        });
                    }
                }
            }
        } else {
            Log.e(TAG, "app is in bg, dropping hello response");
            response.close();
            mHelloRequestInProgress = false;
            mLastHelloRequestFailed = true;
            return;
        }

        if (response.body() != null) {
            response.close();
        }
        mHelloRequestInProgress = false;
        mLastHelloRequestFailed = false;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Responses that OKGoInterceptor.cancelResponse flags are returned without being handled.
        if (OKGoInterceptor.cancelResponse(response)) {
            return;
        }
        handleHelloResponse(response);
        mHelloRequestInProgress = false;
    }

    /**
     * Records as the messaging module ID the id of an element whose parentId is kurogo_messaging
     * or modo_notifications; when several match, the last one wins.
     */
    private static void parseModuleList(JsonNode moduleJsonList) {
        if (moduleJsonList != null && !moduleJsonList.isNull()) {
            Iterator<JsonNode> iter = moduleJsonList.elements();
            JsonNode moduleJson;
            String moduleID = null;
            String moduleClass = null;
            while (iter.hasNext()) {
                moduleJson = iter.next();
                if (moduleJson != null && !moduleJson.isNull()) {
                    JsonNode node = moduleJson.get("id");
                    if (node != null && !node.isNull()) { moduleID = node.asText(); }
                    node = moduleJson.get("parentId");
                    if (node != null && !node.isNull()) { moduleClass = node.asText(); }
                    // Example: {"id":"msg","parentId":"kurogo_messaging"} sets the messaging
                    // module ID to "msg".
                    if (moduleClass != null && !TextUtils.isEmpty(moduleID)) {
                        if (moduleClass.equals("kurogo_messaging")
                            || moduleClass.equals("modo_notifications")) {
                            KurogoSite.setMessagingModuleId(moduleID);
                        }
                    }
                }
            }
        }
    }

    public static boolean isHelloRequestInProgress() {
        return mHelloRequestInProgress;
    }

    /**
     * Static, so the value is shared by every OKHello; OKHelloTask sets it before its blocking
     * request.
     */
    public static void setHelloRequestInProgress(boolean isInProgress) {
        mHelloRequestInProgress = isInProgress;
    }

    public static boolean getHelloRequestInProgress() {
        return mHelloRequestInProgress;
    }

    public static boolean getLastHelloRequestFailed() {
        return mLastHelloRequestFailed;
    }

    /**
     * Written by OKHelloTask: true when the blocking request returned nothing, false just before a
     * response is handled.
     */
    public static void setLastHelloRequestFailed(boolean failed) {
        mLastHelloRequestFailed = failed;
    }
}
