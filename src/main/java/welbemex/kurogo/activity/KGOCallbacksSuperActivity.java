/*
 * Ties each screen's lifecycle into app-wide state stored on KurogoApplication: start and stop
 * counts, the current activity, and whether the device is connected. While an activity is started,
 * one static receiver for connectivity changes is registered with both the system and the local
 * broadcast manager; onStop unregisters it from both. On reconnection the receiver hides the
 * offline bar, dismisses dialogs, and then either reruns the hello request or reloads the visible
 * web page. On loss of connection it stops loaders and shows either a connection dialog during
 * launch or the offline bar. The static helpers act only on the current ModuleActivity and do
 * nothing when there isn't one.
 */
package welbemex.kurogo.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import welbemex.kurogo.R;
import welbemex.kurogo.api.OKHello;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.site.SiteLocationListener;
import welbemex.kurogo.utils.DialogUtils;
import welbemex.kurogo.utils.PermissionUtils;
import welbemex.kurogo.views.BottomBarLoader;

public class KGOCallbacksSuperActivity extends AppCompatActivity {
    public static final String TAG = KGOCallbacksSuperActivity.class.getSimpleName();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from Lollipop (API 21), so older devices keep the default
        // status bar.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Window window = getWindow();
            window.setStatusBarColor( Color.BLACK );
        }
    }

    public void onStart() {
        super.onStart();

        // Paired with incrementStopCount in onStop. Every start and stop of any subclass moves
        // these counters.
        KurogoApplication.incrementStartCount();

        PluginManager.onApplicationActivityStarted(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The same static receiver is registered twice, once with the system and once with the
        // local manager. onStop must undo both registrations, in the same order of lifecycle
        // calls.
        registerReceiver(mWatchNetwork, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(mWatchNetwork, filter);
    }

    public void onResume() {
        super.onResume();

        // Marks this activity as current; getCurrentModuleActivity and showToastErrorFromCallback
        // read it. It is set on each resume and is not cleared here.
        KurogoApplication.getApplication().sCurrentActivity = this;
        // Continuous location starts only when all five checks pass: app preferences exist,
        // "AppRequiresGeolocation" is true (it defaults to false), the listener is not already
        // running, fine location is granted, and no hello request is in progress. The
        // not-listening check keeps later resumes from starting it a second time.
        if (AppConfig.getAppPreferences() != null &&
                AppConfig.getAppPreferences().getBoolean("AppRequiresGeolocation", false) &&
                !SiteLocationListener.sharedInstance().isAppListening() &&
                PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !OKHello.isHelloRequestInProgress() ) {
            SiteLocationListener.sharedInstance().startContinuousListener();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and grant results go to PermissionUtils; the permissions array is
        // not passed on.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
    }

    public void onStop() {
        super.onStop();
        KurogoApplication.incrementStopCount();
        unregisterReceiver(mWatchNetwork);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mWatchNetwork);
    }

    /**
     * Returns null when there is no current activity, when it is finishing, or when it is not a
     * ModuleActivity. For example, while LoginActivity is current this returns null, because
     * LoginActivity extends this class and not ModuleActivity.
     */
    static ModuleActivity getCurrentModuleActivity() {
        AppCompatActivity currentActivity = KurogoApplication.getApplication().sCurrentActivity;
        if ( currentActivity != null && !currentActivity.isFinishing() && currentActivity instanceof ModuleActivity ) {
            return ((ModuleActivity) currentActivity);
        }
        return null;
    }

    /**
     * Marks the app offline and stops the current module activity's loader and pull-to-refresh
     * spinner. It then picks one alert: the connection dialog if a hello request is running,
     * otherwise the offline bar.
     */
    static void handleNWErrorBroadcast() {

        KurogoApplication.getApplication().sIsConnected = false;

        ModuleActivity currentModuleActivity = getCurrentModuleActivity();
        if ( currentModuleActivity != null) {
            currentModuleActivity.showLoaderView(false);
            SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout)currentModuleActivity.findViewById(R.id.pullToRefreshContainer);
            if ( pullToRefresh != null && pullToRefresh.isRefreshing() ) {
                pullToRefresh.setRefreshing(false);
            }
        }

        // A hello request in progress counts as launch time, so the blocking dialog is used here
        // instead of the bar.
        if (OKHello.isHelloRequestInProgress()) {
            networkErrorAtLaunch(currentModuleActivity);
            return;
        }

        showNetworkAlert();
    }

    /**
     * Acts only if the shared bottom bar exists and is not already visible. It switches the bar to
     * Offline mode before showing it, so repeated calls change nothing.
     */
    public static void showNetworkAlert() {
        final ModuleActivity currentModuleActivity = getCurrentModuleActivity();
        if ( currentModuleActivity != null) {
            currentModuleActivity.runOnUiThread( new Runnable() {
                public final void run() {
                    BottomBarLoader bottomLoader = KurogoApplication.getApplication().mBottomLoader;
                    if ( bottomLoader != null && bottomLoader.getVisibility() != View.VISIBLE) {
                        bottomLoader.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);
                        bottomLoader.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * The reverse of showNetworkAlert: acts only if the bar is visible, sets it back to Loading
     * mode and hides it.
     */
    public static void hideNetworkAlert() {
        final ModuleActivity currentModuleActivity = getCurrentModuleActivity();
        if ( currentModuleActivity != null) {
            currentModuleActivity.runOnUiThread( new Runnable() {
                public final void run() {
                    BottomBarLoader bottomLoader = KurogoApplication.getApplication().mBottomLoader;
                    if ( bottomLoader != null && bottomLoader.getVisibility() == View.VISIBLE) {
                        bottomLoader.setIndicatorMode(BottomBarLoader.IndicatorMode.Loading);
                        bottomLoader.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * A null active network means no connection. Otherwise it returns true only if that network
     * reports connected.
     */
    public static boolean networkCheck(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows at most one connection dialog: it returns early if the stored dialog is already
     * showing or there is no module activity. A newly created dialog replaces the stored one. If
     * DialogUtils returns null, the dialog stored earlier is the one shown.
     */
    public static void networkErrorAtLaunch(ModuleActivity moduleAct) {

        if (KurogoApplication.getApplication().sNetworkAlertDialog != null &&
                KurogoApplication.getApplication().sNetworkAlertDialog.isShowing()) {
            return;
        }

        if (moduleAct == null) {
            return;
        }

        KurogoApplication application = KurogoApplication.getApplication();
        AlertDialog dialog = DialogUtils.createConnectionNeededDialog(moduleAct);
        if (dialog != null) {
            application.sNetworkAlertDialog = dialog;
        }
        KurogoApplication.getApplication().sNetworkAlertDialog.show();
    }
    /**
     * Static, so every activity registers and unregisters the same object. The connection flag it
     * reads and writes lives on the application, not here.
     */
    private static final BroadcastReceiver mWatchNetwork = new BroadcastReceiver() {

        public final void onReceive(Context context, Intent intent) {

            // sIsConnected means only a change from disconnected to connected does any work; later
            // connected broadcasts, or a missing application, return at once.
            if (KGOCallbacksSuperActivity.networkCheck(context)) {
                KurogoApplication application = KurogoApplication.getApplication();
                if (application == null || application.sIsConnected) {
                    return;
                }
                application.sIsConnected = true;
                final ModuleActivity currentActivity = getCurrentModuleActivity();
                if (currentActivity != null) {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideNetworkAlert();

                            // After the bar is hidden and dialogs are dismissed, three cases
                            // follow. If the stored connection dialog is still showing, it is
                            // dismissed and hello reruns. If there is no web fragment, hello
                            // reruns. Otherwise the page reloads only if the fragment is visible;
                            // a hidden fragment is left alone.
                            currentActivity.dismissAllDialogs();
                            WebFragment webFragment = currentActivity.getWebFragment();

                            AlertDialog networkDialog = KurogoApplication.getApplication().sNetworkAlertDialog;
                            if ( networkDialog != null && networkDialog.isShowing() ) {
                                networkDialog.dismiss();
                                currentActivity.runHello();
                                return;
                            }

                            if ( webFragment == null ) {
                                currentActivity.runHello();
                                return;
                            }

                            if ( webFragment.isVisible() ) {
                                webFragment.reloadPage(null);
                            }
                        }
                    });
                }
            } else {

                // The flag is set to false on every disconnected broadcast, not just on a change.
                // So each one re-runs handleNWErrorBroadcast; the visibility check in
                // showNetworkAlert makes repeated offline bars harmless.
                KurogoApplication application = KurogoApplication.getApplication();
                if (application != null) {
                    application.sIsConnected = false;
                } else {
                    return;
                }
                final ModuleActivity currentActivity = getCurrentModuleActivity();
                if (currentActivity != null) {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleNWErrorBroadcast();
                        }
                    });

                }
            }
        }
    };

    /**
     * Posts the toast through the current activity's UI thread, using the application context.
     * When appIsActive is false the message is dropped.
     */
    public static void showToastErrorFromCallback(final int errStringResource) {
        if (KurogoApplication.appIsActive()) {
            KurogoApplication.getApplication().sCurrentActivity.runOnUiThread(new Runnable() {
                public final void run() {
                    Toast.makeText(KurogoApplication.getApplication(), errStringResource, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
