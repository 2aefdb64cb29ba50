package welbemex.kurogo.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import welbemex.kurogo.R;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * The shell's Application: holds the activity on screen, the connection state and the counts of
 * started and stopped activities.
 */
public class KurogoApplication extends Application {

    public static final String TAG = KurogoApplication.class.getSimpleName();

    private static KurogoApplication sApplication;
    private static int sStartCount = 0;
    private static int sStopCount = 0;

    public AppCompatActivity sCurrentActivity;
    public boolean sIsConnected;
    public AlertDialog sNetworkAlertDialog;
    public BottomBarLoader mBottomLoader;
    public FirebaseApp sFirebaseApp;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: the calls below reach the application through getApplication.
        sApplication = this;
        // Read once here; isOnline asks the system again on every call.
        sIsConnected = isOnline(this);
        sFirebaseApp = FirebaseApp.initializeApp(this);
        // The HTTP client is built here, on the main thread: its cookie jar needs a looper.
        OKGoConnection.interceptorClient();
        KurogoSite.updateCurrentAppWithKGOURL(KGOURL.forString(kurogoURL()));
        PluginManager.loadPlugins();
    }

    public static KurogoApplication getApplication() {
        return sApplication;
    }

    /**
     * True while at least one activity is started.
     */
    public static boolean appIsActive() {
        // E.g. 3 starts and 2 stops leave one activity started; this holds only if every start is
        // matched by a stop.
        return sStartCount > sStopCount;
    }

    public static void incrementStartCount() {
        sStartCount++;
    }

    public static void incrementStopCount() {
        sStopCount++;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * The site server's URL (setting kurogo_url).
     */
    public static String kurogoURL() {
        // Needs onCreate to have run; before that sApplication is null.
        return sApplication.getString(R.string.kurogo_url);
    }

    /**
     * The push sender id (setting gcm_sender_id).
     */
    public static String gcmSenderId() {
        return sApplication.getString(R.string.gcm_sender_id);
    }

    /**
     * Reads a meta-data value of the application entry in the manifest; null when absent.
     */
    public String getValueFromMetadata(String name) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the entry has no meta-data; a value that is not a string also
            // gives null.
            return info.metaData != null ? info.metaData.getString(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }
}
