package welbemex.kurogo.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.R;
import welbemex.kurogo.application.AppConfig;

public class DroidUtils {

    public static final String TAG = DroidUtils.class.getSimpleName();

    /**
     * Opens the URL only when some activity can handle an ACTION_VIEW for it; otherwise the user
     * gets the generic error toast and nothing starts.
     */
    public static void openURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager pm = context.getPackageManager();

        if (intent.resolveActivity(pm) != null) {
            startExternalApp(context, intent, pm);
        } else {
            DialogUtils.showToast(context.getString(R.string.generic_error_description));
        }
    }

    public static void openIntentUrl(Context context, String url) {
        // A URISyntaxException from parsing and any exception from starting an activity end here
        // silently, for example when no store app can open the market link.
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // URI_INTENT_SCHEME reads the "intent:" form, so the package and extras written in the
            // URI become part of the Intent. With BROWSABLE added and component and selector
            // cleared, the URI cannot name an exact activity and can only reach activities that
            // declare the browsable category.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);

            PackageManager pm = context.getPackageManager();
            if (intent.resolveActivity(pm) != null) {
                startExternalApp(context, intent, pm);

            } else {
                String packageName = intent.getPackage();
                if (packageName != null && !packageName.isEmpty()) {
                    // When nothing resolves but the URI names a package, the user is sent to that
                    // package's store listing; normalizeScheme lowercases the scheme.
                    Uri uri = Uri.parse("market://details?id=" + packageName).normalizeScheme();

                    Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(playStoreIntent);
                } else {
                    // Could not resolve to an activity or package
                    Uri uri = Uri.parse(url);
                    if (uri != null) {
                        showIntentChooser(context, uri.normalizeScheme());
                    }
                }
            }
        } catch (Exception e) {
            // failures to open the URL are ignored
        }
    }

    /**
     * Shows the system app picker for an ACTION_VIEW of the URI, with a localized title.
     */
    public static void showIntentChooser(Context context, Uri uri) {
        String title = context.getResources().getString(R.string.dialog_choose_application);

        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), title);

        context.startActivity(chooser);
    }

    /**
     * Callers reach this only after confirming that the intent resolves, because a null
     * ResolveInfo would fail on ri.activityInfo. The explicit component skips any disambiguation
     * dialog, and NEW_TASK lets a non-activity Context start the activity.
     */
    private static void startExternalApp(Context context, Intent intent, PackageManager pm) {
        ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        intent.setPackage(ri.resolvePackageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * nativeUrl is first tried as a package name through its launcher intent; if that gives
     * nothing, the same string is reused as an ACTION_VIEW URI. Returns true once something has
     * been started, and false only when no activity matches the URI.
     */
    public static boolean openInstalledApp(Context context, String nativeUrl) {
        PackageManager pm = context.getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(nativeUrl);
        if (intent != null) {
            context.startActivity(intent);
            return true;
        }

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeUrl));
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);

        if (matches.size() > 0) {
            // verify there's not an app that can handle the intent
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null ||
                    intent.resolveActivity(pm) != null) {
                // A default handler exists, so it is launched directly without a chooser.
                startExternalApp(context, intent, pm);
                return true;
            }

            // There is no default handler, so each matching activity gets its own explicit copy of
            // the intent and the chooser lists every one of them.
            List<Intent> extraIntents = new ArrayList<>();
            for (ResolveInfo ri : matches) {
                String packageName = ri.activityInfo.packageName;
                Intent extraIntent = new Intent(intent);
                extraIntent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                extraIntent.setPackage(packageName);
                extraIntents.add(extraIntent);
            }

            // The chooser's target is the URL's intent, and it offers the initial intents built above.
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, intent);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    extraIntents.toArray(new Parcelable[extraIntents.size()]));
            context.startActivity(chooser);
            return true;
        }

        return false;
    }

    /**
     * The file name is "camera_" plus the current milliseconds. createTempFile adds more
     * characters before ".jpg", so two calls in the same millisecond still get different files.
     * Returns null if the file cannot be created.
     */
    public static Uri getFileProviderUriForCamera(Context context) {
        String identifier = "camera_"+System.currentTimeMillis();
        return getFileProviderUri(context, identifier, ".jpg");
    }

    private static Uri getFileProviderUri(Context context, String name, String suffix) {
        try {
            File directory = new File(context.getFilesDir(), "shared");
            if (!directory.exists()) directory.mkdirs();

            // The empty file made here is what the camera app writes into through the returned
            // URI. The authority, the package name plus ".FileAuthority", must match a
            // FileProvider the app declares whose paths cover "shared"; otherwise getUriForFile
            // throws IllegalArgumentException, which is not caught.
            File file = File.createTempFile(name, suffix, directory);

            // get a content:// type URI
            Uri uri = FileProvider.getUriForFile(context, AppConfig.getAppPackageName() + ".FileAuthority", file);
            return uri;
            
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "file exception: " + e.getMessage());
        }
        return null;
    }
}
