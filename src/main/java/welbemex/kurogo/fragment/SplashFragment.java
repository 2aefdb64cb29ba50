package welbemex.kurogo.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.location.LocationListener;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.api.OKHello;
import welbemex.kurogo.api.OKHelloTask;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.navigation.ui.OKGoFragmentMaker;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteLocationListener;
import welbemex.kurogo.utils.DialogUtils;
import welbemex.kurogo.utils.PermissionRequest;
import welbemex.kurogo.utils.PermissionUtils;

/**
 * Show the splash fragment.
 * Retrieve user location and then send the OK Hello request
 */
public class SplashFragment extends Fragment
        implements LocationListener, KurogoSite.KurogoSiteListener {

    public static String TAG = SplashFragment.class.getSimpleName();

    /**
     * Set on every pause and cleared by handleAlert's resend.
     */
    private boolean wasPaused = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.splash, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /*
         * Retrieve OKHello response
         */
        if (getContext() != null && KurogoApplication.isOnline(getContext())) {
            // Only one hello request may run at a time; a request already in flight is left to
            // finish rather than duplicated.
            if (!OKHello.isHelloRequestInProgress()) {
                OKHelloTask task = new OKHelloTask(this);
                task.execute();
            } else {
                // This splash may have replaced the one that sent it (a resume after a failed
                // hello shows the splash again), so the request's errors come here too.
                KurogoSite.addSiteChangedListener(this);
            }
        } else if (!TextUtils.isEmpty(KurogoSite.getHomeUrl())
                   && OKGoConnection.checkCache(KurogoSite.getHomeUrl())) {
            // last home request is still in cache,
            // load it if device is offline
            OKGoFragmentMaker.setHome((ModuleActivity) getActivity());
            // Offline with no cached home page, neither branch runs and the splash stays up with
            // only the busy animation.
            Log.w(TAG, "load home screen from cache");
        }

        // Clearing the loginLoader tag resets the toolbar's login loader state before the busy box
        // animation starts.
        if (getActivity() != null) {
            ((ModuleActivity) getActivity()).getToolbar().setTag(R.id.loginLoader, null);
            ((AnimationDrawable) getActivity().findViewById(R.id.splashBusyBox).getBackground()).start();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // mark wasPaused = true when this fragment is paused and stopped.
        wasPaused = true;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // unregister SplashFragment from KurogoSite as listener.
        KurogoSite.removeSiteChangedListener(this);
    }

    /**
     * Entry point when the hello flow needs a location: with services on and fine location granted
     * it asks for a fix, else it prompts on the UI thread.
     */
    public final void onHelloLocation() {
        final ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (PermissionUtils.isLocationServiceEnabled(activity)
                && PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                SiteLocationListener.sharedInstance().requestLocation(activity, this);
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Services off takes priority over a missing permission, since a granted
                        // permission gives no fix while services are disabled.
                        if (!PermissionUtils.isLocationServiceEnabled(activity)) {
                            // prompt to allow geolocation services if disabled
                            DialogUtils.locationServicesAlert(activity, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (KurogoApplication.appIsActive()) {
                                        Log.w(TAG, "continue without location services/permission");
                                        // Mark location permissions refused
                                        AppConfig.setGlobalPreference("locationPermissionsRefused", true);
                                        // Removes location permission and coords from okhello request
                                        resendWithoutPermission((ModuleActivity) KurogoApplication.getApplication().sCurrentActivity);
                                    }
                                }
                            });
                        } else if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                                   && !Boolean.parseBoolean(AppConfig.getGlobalPreference("locationPermissionsRefused"))) {

                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                DialogUtils.locationPermissionAlert(activity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        PermissionUtils.askForPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, locationPermissionCallback);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppConfig.setGlobalPreference("locationPermissionsRefused", true);
                                        dialog.dismiss();
                                        resendWithoutPermission(activity);
                                    }
                                });
                            } else {
                                // Without a rationale to show, the system dialog is asked for
                                // directly; if the user chose never to ask again, this may fail
                                // and reach permissionRefused.
                                PermissionUtils.askForPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, locationPermissionCallback);
                            }
                        } else {
                            // The refusal is kept: hello goes again without a position.
                            resendWithoutPermission(activity);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shared with HelloLocationCallback, so both prompt paths end in the same grant and refuse
     * handling.
     */
    public PermissionRequest.PermissionCallback locationPermissionCallback = new PermissionRequest.PermissionCallback() {
        @Override
        public final void permissionGranted() {
            // Reset, so dialog can be displayed later.
            AppConfig.setGlobalPreference("locationPermissionsRefused", false);
            // resend OKhello with permission
            resendRequestWithLocation(null);
        }

        @Override
        public final void permissionRefused() {
            Log.w(TAG, "user refused location permission");
            final ModuleActivity activity = (ModuleActivity) getActivity();
            if (activity != null && !activity.isFinishing()) {
                // Rationale still available means the user can be asked again, so the explanation
                // dialog is offered before giving up.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    DialogUtils.locationPermissionAlert(activity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PermissionUtils.askForPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, locationPermissionCallback);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppConfig.setGlobalPreference("locationPermissionsRefused", true);
                            dialog.dismiss();
                            resendWithoutPermission(activity);
                        }
                    });
                } else {
                    // Mark location permissions refused
                    AppConfig.setGlobalPreference("locationPermissionsRefused", true);
                    // The resend without location and the home fallback both run; goHome only
                    // loads home once, guarded by the splashBackground tag.
                    resendWithoutPermission(activity);
                    goHome(activity);
                }
            }
        }
    };

    @Override
    public final void onSiteChangeError(final KurogoError error) {
        final ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null || activity.isFinishing()) return;

        // Code 113 is only logged; no retry is offered for a missing connection in this path.
        switch (error.mCode) {
            case 113: // network not connected
                Log.w(TAG, "not connected error");
                break;
            case 9: // location access denied
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Asks for the permission when it has never been stored in global
                        // preferences or a rationale may be shown, and only if it is not already
                        // granted.
                        if (((getContext() != null && !AppConfig.getGlobalPreferences().contains(Manifest.permission.ACCESS_FINE_LOCATION))
                            || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION))
                            && !PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Log.e(TAG, "site change callback, request location permission");
                            PermissionUtils.askForPermission((AppCompatActivity) getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, locationPermissionCallback);
                        } else {
                            Log.w(TAG, "location denied");
                            goHome(activity);
                        }
                    }
                });
                break;
            default:
                if (ErrorActivity.hasTemplateForError(error)) {
                    Log.w(TAG, "template for error");
                    KGONavigationManager.launchWithError(activity, error);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the error dialog while a new hello request runs, so a retry in
                            // flight is not overlaid by a stale error.
                            if (OKHello.isHelloRequestInProgress()) return;
                            String title = TextUtils.isEmpty(error.mTitle) ? getString(R.string.error_connection_not_established)
                                : error.mTitle;
                            String message = TextUtils.isEmpty(error.getDescription()) ? getString(R.string.error_connection_not_established_detail)
                                : error.getDescription();
                            final AlertDialog alertDlg = DialogUtils.getErrorDialog((ModuleActivity) getActivity(), title, message);
                            alertDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.common_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleAlert(dialog);
                                }
                            });
                            alertDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel drops back to the configured root server before the
                                    // normal retry handling runs.
                                    KurogoSite.resetToConfiguredRootServer();
                                    handleAlert(alertDlg);
                                }
                            });
                            alertDlg.show();
                        }
                    });
                }
                break;
        }
   }

    /**
     * Handles AlertDialog interaction
     * by retrying SplashFragment load
     */
    final void handleAlert(DialogInterface dialog) {
        // Dismissal always happens; the resend needs an attached, visible fragment, paused since
        // or not.
        dialog.dismiss();
        // resend OKHello request after returning from retry alert
        if (getActivity() != null && isVisible()) {
            new OKHelloTask(this).execute();
            // Cleared after sending; a later pause sets it again.
            wasPaused = false;
            Log.e(TAG, "retry");
        }
    }

    /**
     * Sets "splashBackground"'s tag and loads the home screen
     * @param activity
     */
    static void goHome(ModuleActivity activity) {
        // Fallback to home, only once and only if a home url is known.
        if (activity.findViewById(R.id.splashBackground) != null
            && activity.findViewById(R.id.splashBackground).getTag() == null
            && !TextUtils.isEmpty(KurogoSite.getHomeUrl())) {

            // If there isn't a tag, set it to true.
            activity.findViewById(R.id.splashBackground).setTag(Boolean.TRUE);

            // Background state is set before the home fragment is built.
            OKGoFragmentMaker.setBackgroundState();

            // Build OKGoFragment
            OKGoFragmentMaker.setHome(activity);
        }
    }

    /**
     * The Runnable that OKHelloTask posts once hello has answered: home at once, or, when the app
     * requires geolocation, the location prompt of HelloLocationCallback first.
     */
    public final Runnable switchToHome() {
        final ModuleActivity activity = (ModuleActivity) getActivity();
        return new Runnable() {
            @Override
            public void run() {
                if (AppConfig.getAppPreferences().getBoolean("AppRequiresGeolocation", false)) {
                    new HelloLocationCallback(SplashFragment.this, activity).run();
                } else {
                    goHome(activity);
                }
            }
        };
    }

    /**
     * Remove location access and location coords from OKHello request
     * etc. after user denies location permission or turns off location services option
     * @param activity
     */
    public static void resendWithoutPermission(ModuleActivity activity) {
        // A null or finishing activity sends nothing, so a refusal during teardown is dropped.
        if (activity != null && !activity.isFinishing()) {
            // Null location parameters strip the coordinates and location access from the hello
            // request.
            new OKHelloTask(activity, SiteLocationListener.getParametersForLocation(null)).execute();
        }
    }


    /**
     * If user turned off locations services we resend without location.
     * If the user allowed location services, but location
     * is still null, we request location again.
     *
     * @param location
     */
    public final void resendRequestWithLocation(Location location) {
        final ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Location services off: resend without location
        if (!PermissionUtils.isLocationServiceEnabled(activity)) {
            resendWithoutPermission(activity);
            return;
        }

        if (location != null) {
            // Save site info and resend OKHello with the location
            KurogoSite.saveSiteInfo();
            // Sent through the current application activity so the response reaches whatever
            // activity is in front now.
            new OKHelloTask(KurogoApplication.getApplication().sCurrentActivity,
                                SiteLocationListener.getParametersForLocation(location)
            ).execute();
        } else {
            // location unavailable:
            // request and listen for location updates
            SiteLocationListener.sharedInstance().requestLocation(getActivity(), this);

            // Keep listening continuously if the app requires geolocation.
            if (AppConfig.getAppPreferences() != null
                && AppConfig.getAppPreferences().getBoolean("AppRequiresGeolocation", false)
                && !SiteLocationListener.sharedInstance().isAppListening()) {

                SiteLocationListener.sharedInstance().startContinuousListener();
            }
        }
    }

    /**
     * Location callback, after issuing request for location in SiteListener.
     * @param location
     */
    @Override
    public final void onLocationChanged(Location location) {
        // Each fix resends the hello request; repeated updates each start a new request.
        resendRequestWithLocation(location);
    }

}
