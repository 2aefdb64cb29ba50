package welbemex.kurogo.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.utils.DialogUtils;
import welbemex.kurogo.utils.DroidUtils;
import welbemex.kurogo.utils.PermissionRequest;
import welbemex.kurogo.utils.PermissionUtils;

/**
 * Default WebChromeClient for all the Kurogo WebViews.
 */
public class DefaultWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Log tag. */
    public static final String TAG = DefaultWebChromeClient.class.getSimpleName();

    /**
     * Reference to parent activity.
     */
    final WeakReference<ModuleActivity> mActivity;

    /**
     * VideoView for playing fullscreen videos.
     */
    protected WeakReference<VideoView> mVideoView;

    /**
     * Upload callback taking a single file.
     */
    private static ValueCallback<Uri> mFileChooserUploadMsg;

    /**
     * Handling Android 5.0+ version uploading files
     */
    private static ValueCallback<Uri[]> mFileChooserCallbacks;

    /**
     * Uri to save newly captured photo
     */
    private static Uri mCameraPhotoUri;

    /**
     * Saved pointer to the data in case the user clicked a second image source after the first.
     */
    private static Uri sSaveDataForCancel;

    /**
     * Callback notified when the custom view is hidden.
     */
    protected CustomViewCallback mCustomViewCallback;

    // The callback for the default web chrome client camera permission.
    private final PermissionRequest.PermissionCallback cameraCallback = new PermissionRequest.PermissionCallback() {

        /** {@inheritDoc} */
        @Override
        public final void permissionGranted() {
            // The permission was granted during the session.
            Log.w(TAG, "permission granted, camera callback");
            if (mActivity.get() != null) {
                setupImageChooser(mActivity.get());
            }
        }

        /** {@inheritDoc} */
        @Override
        public final void permissionRefused() {
            Log.w(TAG, "user refused camera permissions");

            ModuleActivity activity = mActivity.get();
            if (activity == null) {
                Log.e(TAG, "no activity, refused camera permissions");
                return;
            }

            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                // Permission denied and already asked, acknowledge.
                Log.w(TAG, "show alert after permission refused");
                Toast.makeText(activity, R.string.camera_disabled_body, Toast.LENGTH_SHORT).show();
            }

            setupImageChooser(activity);
        }
    };

    /**
     * Holds the activity weakly so a WebView that outlives it does not keep it alive; every use
     * must handle a null activity.
     */
    public DefaultWebChromeClient(ModuleActivity activity) {
        super();
        mActivity = new WeakReference<>(activity);
    }

    // Update the action bar title with the title of the page.
    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        // The title is read only once loading reaches 100, since before that it may still be the
        // previous page's title or the URL.
        if ((newProgress == 100)) {
            String title = view.getTitle();
            if (TextUtils.isEmpty(title)) return;

            // Skip the title if it is empty or matches error, http, about:blank, data:text.
            if (title.toLowerCase().contains("error")) return;
            if (title.startsWith("http")) return;
            if (title.startsWith("about:blank")) return;
            if (title.startsWith("data:text")) return;

            ModuleActivity activity = mActivity.get();
            if (activity != null && !activity.isFinishing() && activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(title);
            }
        }
    }

    // Log web console errors and warnings.
    @Override
    public boolean onConsoleMessage(ConsoleMessage cmsg) {
        ConsoleMessage.MessageLevel logLevel = cmsg.messageLevel();
        if (logLevel == ConsoleMessage.MessageLevel.ERROR) {
            Log.e(TAG, cmsg.message() + " -- From line " + cmsg.lineNumber() + " of " + cmsg.sourceId());
        } else if (logLevel == ConsoleMessage.MessageLevel.WARNING) {
            Log.w(TAG, cmsg.message() + " -- From line " + cmsg.lineNumber() + " of " + cmsg.sourceId());
        }
        // Returning true stops the WebView from also logging the message; only errors and warnings
        // are logged here.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

        // Without an activity the callback is never invoked, so the origin gets no geolocation
        // decision from this prompt.
        final ModuleActivity activity = mActivity.get();
        if (activity == null) return;

        // Callback to invoke the geolocation callback after permissions.
        final PermissionRequest.PermissionCallback permissionCallback = new PermissionRequest.PermissionCallback() {
            @Override
            public final void permissionGranted() {
                // Invoking the WebView callback after the activity finishes could touch a
                // destroyed WebView, so each path checks first.
                if (!activity.isFinishing()) {
                    // The last false means the decision is not remembered, so the origin is asked
                    // again next time.
                    callback.invoke(origin, true, false);
                }
            }

            @Override
            public final void permissionRefused() {
                if (!activity.isFinishing()) {
                    callback.invoke(origin, false, false);
                }
            }
        };

        // If the location service is not enabled, ask permission to enabled location services.
        if (!PermissionUtils.isLocationServiceEnabled(activity)) {
            DialogUtils.locationServicesAlert(activity, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Call the callback without geolocation permission.
                    if (!activity.isFinishing()) {
                        callback.invoke(origin, false, false);
                    }
                }
            });
            return;
        }

        // If location services are enabled, ask permission to asses location.
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            DialogUtils.locationPermissionAlert(activity, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    PermissionUtils.askForPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, permissionCallback);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Call the callback without geolocation permission.
                    if (!activity.isFinishing()) {
                        callback.invoke(origin, false, false);
                    }
                }
            });
            return;
        }

        // Permissions are settled. Callback with geolocation approved.
        callback.invoke(origin, true, false);
    }

    /**
     * Also drops the reference, so a later call finds no video and does nothing.
     */
    private void stopVideo() {

        if (mVideoView != null && mVideoView.get() != null) {
            mVideoView.get().stopPlayback();
        }
        mVideoView = null;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stopVideo();
        // Returning false lets the media player apply its own error handling, which then calls
        // onCompletion.
        return false; // did not handle the error;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopVideo();
    }

    @Override
    public void onHideCustomView() {
        stopVideo();

        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
        }
        // The action bar that onShowCustomView hid comes back as the page has it.
        ModuleActivity activity = mActivity.get();
        if (activity != null) {
            activity.hideShowActionBar();
        }
    }

    @Override
    public void onShowCustomView(final View view, final CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Stored so onHideCustomView can tell the WebView the fullscreen view is gone.
        mCustomViewCallback = callback;

        if (view instanceof FrameLayout) {

            if (mActivity == null || mActivity.get() == null) {
                Log.w(TAG, "chrome client activity reference is null");
                return;
            }

            // The action bar is hidden only for FrameLayout views; onHideCustomView shows it
            // again.
            mActivity.get().getSupportActionBar().hide();

            // A video wants to be shown.
            final FrameLayout frame = (FrameLayout) view;

            // A focused VideoView is played here directly, and listening for completion and errors
            // stops playback when it ends.
            if (frame.getFocusedChild() instanceof VideoView) {

                final VideoView videoView = (VideoView) frame.getFocusedChild();
                videoView.setOnCompletionListener(DefaultWebChromeClient.this);
                videoView.setOnErrorListener(DefaultWebChromeClient.this);
                videoView.start();

                mVideoView = new WeakReference<>(videoView);

            } else {

                // A standard HTML video has a frame layout with one child.
                View frameView = frame.getFocusedChild();
                // Falls back to the first child when nothing has focus yet.
                if (frameView == null && frame.getChildCount() > 0) {
                    frameView = frame.getChildAt(0);
                }

                if (frameView != null) {
                    frameView.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int i, KeyEvent keyEvent) {
                            // The listener consumes no keys, so back and other keys still reach
                            // the activity.
                            return false;
                        }
                    });
                }
            }
        } else {
            Log.w(TAG, "no-op else here, action bar not hidden");
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Show a progress bar on the video loading.
        ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return null;
        }
        return new ProgressBar(activity);
    }

    /**
     * Check if the app can capture images from the Android device.
     */
    @TargetApi(21)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {

        // Stored before any check so that returnFromActivity can always answer the page, even
        // after a permission detour.
        mFileChooserCallbacks = filePathCallback;

        // This should not be null, but check for it anyway.
        final ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "open chooser reference is null");
            // Returning false means the WebView owns the callback again; the stored reference
            // remains but is not expected to be used.
            return false;
        }

        // Do not enable the camera if the camera permissions are obscured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            SharedPreferences prefs = AppConfig.getGlobalPreferences();

            // Check if the permission is granted for this application.
            if (PermissionUtils.hasPermission(activity, Manifest.permission.CAMERA)) {
                setupImageChooser(activity);
                return true;
            }

            // A stored key for the camera permission means the user was asked before, which
            // decides between the intro dialog and a direct request.
            boolean hintIsEnabled = prefs.contains(Manifest.permission.CAMERA);
            if (hintIsEnabled) {
                // Asked before with no rationale to show means the user chose not to be asked
                // again, so only an explanation is shown.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    // Permission denied and already asked: files can still be picked.
                    DialogUtils.cameraNOPermissionAlert(activity);
                    setupImageChooser(activity);
                    return true;
                } else {
                    // Ask for permission.
                    PermissionUtils.askForPermission(activity, Manifest.permission.CAMERA, cameraCallback);
                }

                // The chooser opens later from cameraCallback, once the user has answered the
                // permission request.
                return true;

            } else {
                // Show dialog with camera permission action.
                String title = activity.getString(R.string.camera_title);
                String text = activity.getString(R.string.camera_intro);
                DialogUtils.showAlertWithClickListener(activity, title, text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PermissionUtils.askForPermission(activity, Manifest.permission.CAMERA, cameraCallback);
                    }
                });
                return true;
            }
        }

        // The permission has been granted, or the device does not have a camera.
        setupImageChooser(activity);
        return true;
    }

    /**
     * Static because the chooser result arrives through the activity, not this client; it delivers
     * the picked or captured image to whichever upload callback is pending.
     */
    public static void returnFromActivity(int resultCode, Intent intent) {

        if (resultCode == Activity.RESULT_OK) {
            // Camera apps given EXTRA_OUTPUT often return no data, so the prepared photo URI
            // stands in for the result.
            Uri result = (intent == null || intent.getData() == null) ? mCameraPhotoUri : intent.getData();

            if (mFileChooserCallbacks != null) {
                mFileChooserCallbacks.onReceiveValue(new Uri[]{result});
                // Kept for this result only; a later chooser's cancel reports no file.
                sSaveDataForCancel = result;
            }

            if (mFileChooserUploadMsg != null) {
                mFileChooserUploadMsg.onReceiveValue(result);
                sSaveDataForCancel = result;
            }

        } else {

            Log.w(TAG, "user canceled capture");

            if (mFileChooserCallbacks != null) {
                if (sSaveDataForCancel != null) {
                    mFileChooserCallbacks.onReceiveValue(new Uri[]{sSaveDataForCancel});
                } else {
                    // A null value tells the WebView the selection was cancelled; leaving it
                    // unanswered blocks further file choosers.
                    mFileChooserCallbacks.onReceiveValue(null);
                }
            }

            if (mFileChooserUploadMsg != null) {
                if (sSaveDataForCancel != null) {
                    mFileChooserUploadMsg.onReceiveValue(sSaveDataForCancel);
                } else {
                    mFileChooserUploadMsg.onReceiveValue(null);
                }
            }
        }

        // Callbacks and the picked image are one-shot and cleared after every result, so a later
        // chooser's cancel does not resend an earlier image.
        mCameraPhotoUri = sSaveDataForCancel = null;
        mFileChooserCallbacks = null;
        mFileChooserUploadMsg = null;
    }

    /**
     * Start an activity chooser for picking an image, possibly including camera
     * capture intents for the user to select.
     */
    public static void setupImageChooser(ModuleActivity activity) {

        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        PackageManager packageManager = activity.getPackageManager();

        // Create the file browser intent.
        final Intent browserIntent = new Intent();
        browserIntent.setType("image/*");
        browserIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Check if the device has a camera and add that to the list of intents only if the
        // app has been granted the camera permission.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                PermissionUtils.hasPermission(activity, Manifest.permission.CAMERA)) {

            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Create the list of camera intents.
            ArrayList<Intent> cameraIntents = new ArrayList<>();

            // Set up the camera intent, create and locate the output file.
            if (captureIntent.resolveActivity(packageManager) != null) {
                // One shared output URI is set for all camera apps, so any of them writes where
                // returnFromActivity looks.
                mCameraPhotoUri = DroidUtils.getFileProviderUriForCamera(activity);

                // Add camera intents that resolve to external camera apps.
                List<ResolveInfo> cameraApps = packageManager.queryIntentActivities(captureIntent, 0);
                for (ResolveInfo res : cameraApps) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);
                    // Granting read and write on the file provider URI lets the external camera
                    // app write the photo.
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cameraIntents.add(intent);
                }
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, browserIntent);

            // Add the list of camera intents to the chooser.
            if (!cameraIntents.isEmpty()) {
                String title = activity.getString(R.string.file_chooser_upload_image);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, title);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
            }

            KGONavigationManager.startActivity(activity, chooserIntent, 512);

        } else {

            // No camera or no camera permission, use the file picker.
            KGONavigationManager.startActivity(activity, browserIntent, 512);
        }
    }

    /**
     * Setup the remaining default webview settings that compile based on the SDK levels.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void enableDefaultWebSettings(Context context, WebView webView) {

        WebSettings webSettings = webView.getSettings();
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(context.getFilesDir().getPath() + "/"
                + AppConfig.getApplicationName() + "/databases/");
        // Pages cannot open popups or extra windows; such links stay in the same WebView.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setSaveFormData(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Disable content and file access.
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        // For Android Lollipop (5.0) and above, use the mixed content compatibility mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure subresources, such as images, load on HTTPS
            // pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Set the application user agent.
        webSettings.setUserAgentString(AppConfig.getApplicationUserAgent());

        // Add a zoom controller to all the web views.
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom works without the on-screen zoom buttons.
        webSettings.setDisplayZoomControls(false);

        // Initialize the static class for handling uri information.
        mCameraPhotoUri = sSaveDataForCancel = null;
    }
}
