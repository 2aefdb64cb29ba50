/*
 * Runs the hello request on a background thread and, after it succeeds, starts the requests that
 * fill in the rest of the site data. doInBackground does nothing while another hello is marked in
 * progress; otherwise it sets that flag, makes a blocking OKHello request and passes the reply to
 * OKHello.handleHelloResponse. onPostExecute then sends the follow-up requests, moves a showing
 * splash screen to home, may start continuous location updates and registers the activity as a
 * menus and theme listener. The activity and request parameters are static fields, so every
 * running task reads the values from the latest constructor that set them.
 */
package welbemex.kurogo.api;

import android.Manifest;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.fragment.SplashFragment;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteLocationListener;
import welbemex.kurogo.site.SiteTheme;
import welbemex.kurogo.utils.PermissionUtils;

import okhttp3.Response;

public class OKHelloTask extends AsyncTask {

    public static final String TAG = OKHelloTask.class.getSimpleName();

    /**
     * Assigned only by the two-argument constructor, so parameters given once stay in use for
     * later tasks built with the other constructors.
     */
    private static HashMap<String, List<String>> params;

    private static WeakReference<AppCompatActivity> mActivity;
    /**
     * Null when the request was skipped or returned nothing; onPostExecute then skips all
     * follow-up work.
     */
    private Response helloResponse;

    /**
     * A new OKHello per task, so requiresLocation starts false on every run.
     */
    public OKHello hello = new OKHello();

    public OKHelloTask(AppCompatActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public OKHelloTask(AppCompatActivity activity, HashMap<String, List<String>> requestParams) {
        params = requestParams;
        mActivity = new WeakReference<>(activity);
    }

    /**
     * Also subscribes the splash fragment to site changes; it must be attached to an
     * AppCompatActivity for the cast.
     */
    public OKHelloTask(SplashFragment splashFragment) {
        KurogoSite.addSiteChangedListener(splashFragment);
        mActivity = new WeakReference<>((AppCompatActivity) splashFragment.getActivity());
    }

    @Override
    protected Object doInBackground(Object[] params) {
        final AppCompatActivity activity = mActivity.get();

        // skip if another hello request is already in progress
        if (activity == null || OKHello.getHelloRequestInProgress()) {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no
            // follow-up requests start.
            this.cancel(true);
            Log.e(TAG, "hello cancelled");
            return null;
        }
        // set the flag that we are already trying to do the hello request
        OKHello.setHelloRequestInProgress(true);

        if (OKHelloTask.params != null) {
            hello.mRequestParams = OKHelloTask.params;
        }
        helloResponse = hello.makeBlockingRequest(activity);

        if (helloResponse != null && OKGoInterceptor.cancelResponse(helloResponse)) {
            OKHello.setHelloRequestInProgress(false);
            return null;
        }

        // A null response is reported only when the device is connected.
        if (helloResponse == null) {
            this.cancel(true);
            Log.e(TAG, "hello canceled");
            OKHello.setHelloRequestInProgress(false);
            if (KurogoApplication.getApplication().sIsConnected) {
                KurogoError.genericFailError(activity);
            }
            // Marked failed whether or not the error dialog was shown.
            OKHello.setLastHelloRequestFailed(true);

            return null;
        }

        // Cleared before handling; handleHelloResponse sets it again if the app has gone to the
        // background.
        OKHello.setLastHelloRequestFailed(false);
        hello.handleHelloResponse(helloResponse);

        return null;
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate((Void[]) values);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute((Void) result);

        // Skipped when no response arrived or the hello needs a location; handleHelloResponse has
        // already handed the location case to the splash screen.
        if (helloResponse != null && !hello.requiresLocation) {
            // restore saved site data
            KurogoSite.restoreSiteDataFromPersistentStorage();

            // Without the menus API all four follow-ups are sent every time; with it, siteconfig
            // and each menu request go out only if their data is still missing after the restore
            // above.
            if (!AppConfig.supportsMenusAPI()) {
                final OKSiteconfig siteconfig = new OKSiteconfig();
                OKSites sites = new OKSites();
                OKLegacyNavigation navigation = new OKLegacyNavigation();
                OKRegister register = new OKRegister(KurogoApplication.getApplication(), "register");

                // reuse the hello parameters for the follow-up requests
                if (OKHelloTask.params != null) {
                    sites.mRequestParams = OKHelloTask.params;
                    siteconfig.mRequestParams = OKHelloTask.params;
                    navigation.mRequestParams = OKHelloTask.params;
                }

                sites.makeRequest();
                siteconfig.makeRequest();
                navigation.makeRequest();
                register.makeRequest();
                OKHello.setHelloRequestInProgress(false);
            } else {
                // siteconfig, the theme check
                if (KurogoSite.getThemeData() == null
                        || KurogoSite.getSiteHomeHasNavigation() == null
                        || KurogoSite.getNavigationGroupLinks() == null) {
                    OKSiteconfig requestSiteConfig = new OKSiteconfig();
                    requestSiteConfig.makeRequest();
                }

                // menu data - navigation
                if (KurogoSite.getNavigationMenuData() == null) {
                    OKMenus navMenuRequest = new OKMenus("navigation");
                    navMenuRequest.makeRequest();
                }

                // menu data - user
                if (KurogoSite.getUserMenuData() == null) {
                    OKMenus userMenuRequest = new OKMenus("user");
                    userMenuRequest.makeRequest();
                }

                // device registration
                OKRegister regRequest = new OKRegister(KurogoApplication.getApplication(), "register");
                regRequest.makeRequest();
            }

            Fragment splashFragment = hello.getSplash();
            // Only a showing splash screen is moved; the Runnable that switchToHome returns is
            // posted to the activity's UI thread.
            if (splashFragment != null && SplashFragment.TAG.equals(splashFragment.getTag())) {

                final SplashFragment fragment = (SplashFragment) splashFragment;
                final ModuleActivity activity = (ModuleActivity) fragment.getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(fragment.switchToHome());
                }
            }

            // Continuous location starts only if the stored preference asks for it, the listener
            // is not yet running and fine-location permission is granted.
            if (AppConfig.getAppPreferences() != null
                    && AppConfig.getAppPreferences().getBoolean("AppRequiresGeolocation", false)
                    && !SiteLocationListener.sharedInstance().isAppListening()
                    && PermissionUtils.hasPermission(KurogoApplication.getApplication(), Manifest.permission.ACCESS_FINE_LOCATION)) {

                SiteLocationListener.sharedInstance().startContinuousListener();
            }

            // set mMenusListener for api data
            AppCompatActivity activity = mActivity.get();
            if (activity instanceof KurogoSite.KurogoMenusListener) {
                KurogoSite.setMenusListener ((KurogoSite.KurogoMenusListener) activity);
            }
            if (activity instanceof SiteTheme.SiteThemeUpdatedListener) {
                SiteTheme.addListener((SiteTheme.SiteThemeUpdatedListener) activity);
            }
        }
    }
}
