/*
 * Builds and shows the app's alert dialogs and toasts: plain error dialogs, the offline notice,
 * location and camera permission prompts, Google Play services errors, and dialogs described by a
 * server key/value map. Most helpers build through getErrorDialog, which registers the dialog with
 * the activity when it is a ModuleActivity. The permission prompts then attach their buttons and
 * show the dialog. Several paths read the application's sCurrentActivity instead of taking an
 * activity, and post their work to that activity's UI thread so they can be called from any
 * thread. Buttons in the server-driven dialog, and the default alert button, can start OKHelloTask
 * or OKLocateSiteTask requests.
 */
package welbemex.kurogo.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKHello;
import welbemex.kurogo.api.OKHelloTask;
import welbemex.kurogo.api.OKLocateSiteTask;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.site.SiteLocationListener;

public class DialogUtils {
    public static final String TAG = DialogUtils.class.getSimpleName();

    /**
     * Creates the dialog without showing it, so callers can add buttons first and then show it.
     * Only a ModuleActivity gets addDialog; any other AppCompatActivity receives a dialog that is
     * not registered anywhere.
     */
    public static AlertDialog getErrorDialog(AppCompatActivity activity, final String title, final String body) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .create();
        if (activity instanceof ModuleActivity) {
            ((ModuleActivity) activity).addDialog(alertDialog);
        }

        return alertDialog;
    }
    
    /**
     * result is a Google Play services status code. It goes to
     * GoogleApiAvailability.getErrorDialog with request code 99 and no cancel listener there; the
     * caller's cancel and dismiss listeners are set on the returned dialog instead.
     */
    public static void showApiClientError(int result, DialogInterface.OnDismissListener dismiss, DialogInterface.OnCancelListener cancel) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final Dialog dialog = apiAvailability.getErrorDialog(KurogoApplication.getApplication().sCurrentActivity, result, 99, null);
        // The library gives no dialog for an error the user cannot resolve.
        if (dialog == null) {
            return;
        }
        dialog.setOnCancelListener(cancel);
        dialog.setOnDismissListener(dismiss);
        // The dialog is shown only when a current activity exists. It is posted to that activity's
        // UI thread, so this method can run on a background thread.
        if(KurogoApplication.getApplication().sCurrentActivity != null ) {
            KurogoApplication.getApplication().sCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
            });
        }
    }

    /**
     * The toast appears only while appIsActive reports true; otherwise the call does nothing. The
     * toast is built on the application context but posted through the current activity's UI
     * thread, so any thread may call this.
     */
    public static void showToast(final String myString) {
        if(KurogoApplication.appIsActive()) {
            KurogoApplication.getApplication().sCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(KurogoApplication.getApplication(), myString, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Create notification dialog for when app is not connected. If positive
     * button chosen, user should land on system's settings page to turn wifi
     * on (or network connections). If negative option chosen, the activity
     * finishes while still offline, otherwise the splash screen is shown.
     * 
     * @param context Current activity.
     * 
     * @return An AlertDialog set with the notification and correct on click
     *         listeners.
     */
    public static AlertDialog createConnectionNeededDialog(final ModuleActivity context) {
        // Not cancelable, so back presses are ignored and the user must choose one of the two
        // buttons.
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.error_not_connected)
            .setCancelable(false)
            .setMessage(R.string.error_not_connected_detail)
            .setPositiveButton(R.string.common_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The activity stays open behind the wireless settings screen, so
                        // returning lands back on this activity.
                        context.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Connectivity is checked when the button is clicked, not when the dialog
                        // was built, so a network that came back in the meantime leads to the
                        // splash screen.
                        if (!KurogoApplication.isOnline(context)) {
                            context.finish();
                        } else {
                            KGONavigationManager.showSplash(context);
                        }
                    }})
            .create();
        return dialog;
    }

    /**
     * Picks the layout from which strings are empty. An empty title gives a message-only dialog
     * with the body. A title with an empty body puts the title into the message slot. When both
     * are non-empty, both are set. Example: title "Error" with body "" gives an untitled dialog
     * whose message reads Error.
     */
    public static AlertDialog.Builder getBuilderBack(Context context, String title, String body) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (TextUtils.isEmpty(title)) {
            builder = builder.setMessage(body);        
        } else if (TextUtils.isEmpty(body)) {
            builder = builder.setMessage(title);
        }else {
            builder = builder.setTitle(title).setMessage(body)
                ;
        }
        return builder;
    }
    
    /**
     * Returns silently when there is no title or activity, or when the activity is finishing, so
     * an alert with a null title never appears. A null listener makes the single OK button dismiss
     * the dialog and start a new OKHelloTask for this activity; a non-null listener replaces that
     * behavior.
     */
    private static void showAlertWithListener(final AppCompatActivity activity, @Nullable String title, @Nullable String message, DialogInterface.OnClickListener listener) {
        if (title == null || activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = getBuilderBack(activity, title, message);
        builder = builder.setNeutralButton(activity.getString(android.R.string.ok), (listener == null) ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                OKHelloTask helloTask = new OKHelloTask(activity);
                helloTask.execute();
            }
        } : listener);
        AlertDialog alertDialog = builder.create();
        // Registered before show, just as getErrorDialog does.
        if (activity instanceof ModuleActivity) {
            ((ModuleActivity) activity).addDialog(alertDialog);
        }
        alertDialog.show();
    }

    public static void showAlertWithClickListener(final AppCompatActivity activity, @Nullable String title, @Nullable String message, DialogInterface.OnClickListener listener) {
        showAlertWithListener(activity, title, message, listener);
    }

    /**
     * Passes a null listener, so tapping OK starts the hello request.
     */
    public static void showAlertWithNoOptions(final AppCompatActivity activity, @Nullable String title, @Nullable String message) {
        showAlertWithListener(activity, title, message, null);
    }

    /**
     * Shared listener that opens this app's system details page, addressed by a package: URI built
     * from the application's package name, and then finishes the current activity. It reads
     * sCurrentActivity at click time, not the activity that built the dialog.
     */
    private static final DialogInterface.OnClickListener goToAppSettings = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", KurogoApplication.getApplication().getPackageName(), null));
            Activity act = KurogoApplication.getApplication().sCurrentActivity;
            act.startActivity(intent);
            act.finish();
        }
    };

    /**
     * Same pattern as goToAppSettings, but it opens the device's location source settings and then
     * finishes the current activity.
     */
    private static final DialogInterface.OnClickListener goToLocationServiceSettings = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            Activity act = KurogoApplication.getApplication().sCurrentActivity;
            act.startActivity(intent);
            act.finish();
        }
    };

    /**
     * Dismisses only and leaves the app where it is; package-private so that other utils classes
     * can use it.
     */
    static final DialogInterface.OnClickListener continueToApp = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * When the AppRequiresGeolocation preference is true, the body text depends on whether the
     * system will still show its permission prompt (shouldShowRequestPermissionRationale).
     * Otherwise a general body is used. The negative button is always Continue with the caller's
     * listener.
     */
    public static void locationPermissionAlert(AppCompatActivity activity, DialogInterface.OnClickListener retry, DialogInterface.OnClickListener cont){
        AlertDialog dialog = null;
        if(AppConfig.getAppPreferences() != null && AppConfig.getAppPreferences().getBoolean("AppRequiresGeolocation", false)) {
            boolean retryToRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            dialog = getErrorDialog(activity, activity.getString(R.string.location_title),
                    activity.getString(retryToRequestPermission ? R.string.location_perm_rqrd_body : R.string.location_perm_rqrd_body_no_retry));
        } else {
            dialog = getErrorDialog(activity, activity.getString(R.string.location_title),
                    activity.getString(R.string.location_perm_body));
        }

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_continue), cont);

        // Rationale true means the system prompt can still appear, so the positive button runs the
        // caller's retry listener. Otherwise, for example after the user chose not to be asked
        // again, the permission can only be granted in app settings, so the button opens them.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_retry), retry);
        } else {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_settings),
                    goToAppSettings);
        }

        // Outside taps no longer close the dialog, so the user answers with a button; the back key
        // is not blocked here.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shown when device location services are off. Continue runs the caller's listener, and
     * Settings opens location settings and finishes the current activity.
     */
    public static void locationServicesAlert(AppCompatActivity activity, DialogInterface.OnClickListener cont) {
        AlertDialog dialog = getErrorDialog(activity, activity.getString(R.string.location_services_title),
                activity.getString(R.string.location_services_rqrd_body));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_continue), cont);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_settings),
            goToLocationServiceSettings);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Continue only dismisses, while Settings opens the app details page and finishes the current
     * activity. Unlike the location dialogs, an outside tap still closes this dialog.
     */
    public static void cameraNOPermissionAlert(AppCompatActivity activity) {
        AlertDialog dialog = getErrorDialog(activity, activity.getString(R.string.camera_title),
                activity.getString(R.string.camera_disabled_body));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_continue), continueToApp);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_settings),
                goToAppSettings);

        dialog.show();
    }

    /**
     * Builds a dialog from the server map keys title, message, cancelButtonTitle, cancelButtonURL,
     * confirmButtonTitle and confirmButtonWebURL; an absent key reads as null. Everything,
     * building included, runs on sCurrentActivity's UI thread.
     */
    public static void parseAlertDialog(final HashMap<String, String> result) {
        KurogoApplication.getApplication().sCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = getErrorDialog(KurogoApplication.getApplication().sCurrentActivity, result.get("title"), result.get("message"));
                // One handler serves both a back-key cancel and the cancel button. It follows
                // cancelButtonURL only when the URL parses to a KGOURL with a path.
                final DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        if (!TextUtils.isEmpty(result.get("cancelButtonURL"))) {
                            KGOURL url = KGOURL.forString(result.get("cancelButtonURL"));
                            if (url != null) {
                                String reqUrl = url.getPath();
                                if (reqUrl != null) {
                                    // Starts from the location parameters that
                                    // SiteLocationListener supplies, then puts each non-null URL
                                    // parameter in as a one-item list, so a URL value replaces a
                                    // location value with the same name. Example: a URL carrying
                                    // lat=1 sets lat to [1].
                                    HashMap<String, List<String>> myParams = SiteLocationListener.sharedInstance().getLocationParametersIfNeeded();
                                    try {
                                        for (String key : url.mAllParams.keySet()) {
                                            String value = url.getParam(key);
                                            if (value != null) {
                                                myParams.put(key, Collections.singletonList(value));
                                            }
                                        }
                                    } catch (Exception e) {
                                        // parameters that cannot be copied are left out
                                    }

                                    // Matching is by substring of the path. A hello request starts
                                    // only when none is in progress, so no duplicate hello runs;
                                    // locatesite has no such check. Any other path only dismisses
                                    // the dialog.
                                    if (reqUrl.contains("/kurogo/hello.json")) {
                                        if (!OKHello.isHelloRequestInProgress()) {
                                            OKHelloTask kht = new OKHelloTask(KurogoApplication.getApplication().sCurrentActivity, myParams);
                                            kht.execute();
                                        }
                                    } else if (reqUrl.contains("/kurogo/locatesite.json")) {
                                        OKLocateSiteTask klst = new OKLocateSiteTask(KurogoApplication.getApplication().sCurrentActivity, myParams);
                                        klst.execute();
                                    }
                                }
                            }
                        }
                    }
                };
                alertDialog.setOnCancelListener(dismissListener);
                alertDialog.setCancelable(true);
                // The cancel button exists only with a non-empty title, and its click goes through
                // the same cancel handler.
                if (!TextUtils.isEmpty(result.get("cancelButtonTitle"))) {
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, result.get("cancelButtonTitle"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissListener.onCancel(dialog);
                        }
                    });
                }
                // Whether the confirm button exists depends on the URL, not on confirmButtonTitle,
                // which may be null.
                if (!TextUtils.isEmpty(result.get("confirmButtonWebURL"))) {
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, result.get("confirmButtonTitle"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            KGOURL confirmUrl = KGOURL.forString(result.get("confirmButtonWebURL"));
                            if (confirmUrl != null) {
                                // A site switch URL goes to navigateToNewSite and skips the path
                                // matching below.
                                if (confirmUrl.isSiteSwitchURL()) {
                                    KGONavigationManager.navigateToNewSite(KurogoApplication.getApplication().sCurrentActivity, confirmUrl);
                                    Log.w(TAG,"site switch time");
                                    return;
                                }
                                String reqUrl = confirmUrl.getPath();
                                if(reqUrl != null) {
                                    // Unlike the cancel path, these tasks start without extra
                                    // parameters.
                                    if (reqUrl.contains("/kurogo/hello.json")) {
                                        if (!OKHello.isHelloRequestInProgress()) {
                                            OKHelloTask kht = new OKHelloTask(KurogoApplication.getApplication().sCurrentActivity);
                                            kht.execute();
                                        }
                                    } else if (reqUrl.contains("/kurogo/locatesite.json")) {
                                        OKLocateSiteTask klst = new OKLocateSiteTask(KurogoApplication.getApplication().sCurrentActivity);
                                        klst.execute();
                                    }
                                }
                            }
                        }
                    });
                }
                // With no current activity, or one that is finishing, the dialog is built and then
                // dropped without being shown.
                if(KurogoApplication.getApplication().sCurrentActivity != null ) {
                    if (!KurogoApplication.getApplication().sCurrentActivity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }
    
}
