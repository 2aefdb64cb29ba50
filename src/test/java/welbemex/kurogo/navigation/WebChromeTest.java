/*
 * Each test opens the home page through Nav.home, takes the web chrome client that the home page's
 * web view holds, and calls that client's callbacks directly, as a device's web view would. The
 * checks are then made on what the activity shows or starts: the action bar's title and
 * visibility, and the intents started for file uploads. A file chooser's answer goes in through
 * the static DefaultWebChromeClient.returnFromActivity, so it must come after the
 * onShowFileChooser call it answers. After each test Nav.stop settles pending work, stops the site
 * server and clears the FileProvider root cache, so the next test starts fresh.
 */
package welbemex.kurogo.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.webview.DefaultWebChromeClient;

/** Job 9: the web chrome client's page title, geolocation prompt, file upload with camera and fullscreen video. */
@RunWith(RobolectricTestRunner.class)
public class WebChromeTest {

    @After
    public void stop() {
        Nav.stop();
    }

    @Test
    public void titleGeolocationUploadAndFullscreen() throws Exception {
        ModuleActivity a = Nav.home();
        WebView view = a.getWebFragment().mWebView;
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        assertTrue(chrome instanceof DefaultWebChromeClient);

        // The page's title goes to the action bar once it has loaded.
        WebView titled = new WebView(a) {
            @Override
            public String getTitle() {
                return "Visitor guide";
            }
        };
        // A progress of 100 counts as the page having loaded; the anonymous WebView overrides
        // getTitle, so the title is fixed and no page has to load.
        chrome.onProgressChanged(titled, 100);
        assertEquals("Visitor guide", a.getSupportActionBar().getTitle().toString());

        // The page's geolocation prompt is granted when the app may locate.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The camera permission is granted here too, so that the file chooser further down may
        // offer the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        boolean[] allowed = {false};
        // The callback records true only if the grant is for the origin that asked, so a grant for
        // any other origin fails the assertion below.
        chrome.onGeolocationPermissionsShowPrompt(Nav.root(), (origin, allow, retain) -> allowed[0] = allow && origin.equals(Nav.root()));
        assertTrue(allowed[0]);

        // A file input offers the gallery and the camera, which saves through the FileProvider.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A fake camera app whose activity answers ACTION_IMAGE_CAPTURE with the default category,
        // so that the capture intent resolves to something.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // A one-element array acts as a holder, because the lambda may only capture effectively
        // final locals.
        Uri[][] picked = {null};
        assertTrue(chrome.onShowFileChooser(view, uris -> picked[0] = uris, null));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The camera intent is the only extra offer next to the gallery; its EXTRA_OUTPUT must be
        // a content URI under the app's FileProvider authority.
        assertEquals(1, initial.length);
        Uri photo = ((Intent) initial[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(String.valueOf(photo), photo.toString().startsWith("content://welbemex.kurogo.FileAuthority/"));
        // The camera's shot comes back to the page.
        DefaultWebChromeClient.returnFromActivity(Activity.RESULT_OK, null);
        assertNotNull(picked[0]);
        assertEquals(photo, picked[0][0]);

        // Fullscreen video hides the action bar.
        FrameLayout video = new FrameLayout(a);
        // The video frame holds one child view.
        video.addView(new View(a));
        boolean[] hidden = {false};
        // The callback sets hidden only when onHideCustomView hands it back, which the last
        // assertion checks.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertFalse(a.getSupportActionBar().isShowing());
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
    }

    /** Leaving fullscreen video brings back the action bar that entering it hid. */
    @Test
    public void fullscreenVideoExitShowsActionBar() throws Exception {
        ModuleActivity a = Nav.home();
        WebChromeClient chrome = shadowOf(a.getWebFragment().mWebView).getWebChromeClient();
        // Progress 100 first gives the action bar its shown state, so the checks below test only
        // the effect of the custom view.
        chrome.onProgressChanged(a.getWebFragment().mWebView, 100);
        assertTrue(a.getSupportActionBar().isShowing());
        FrameLayout video = new FrameLayout(a);
        video.addView(new View(a));
        chrome.onShowCustomView(video, () -> { });
        assertFalse(a.getSupportActionBar().isShowing());
        chrome.onHideCustomView();
        assertTrue(a.getSupportActionBar().isShowing());
    }

    /** A file is picked for one input; another input's chooser is then cancelled, and that input gets no file. */
    @Test
    public void cancelledChooserGetsNoEarlierFile() throws Exception {
        ModuleActivity a = Nav.home();
        WebView view = a.getWebFragment().mWebView;
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        Uri[][] first = {null};
        assertTrue(chrome.onShowFileChooser(view, uris -> first[0] = uris, null));
        DefaultWebChromeClient.returnFromActivity(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        assertEquals(Uri.parse("content://media/external/images/1"), first[0][0]);

        // The holder starts as an empty array rather than null, so assertNull passes only if the
        // callback really ran and got null; it fails if the callback never ran or got the earlier
        // file.
        Uri[][] second = {new Uri[0]};
        assertTrue(chrome.onShowFileChooser(view, uris -> second[0] = uris, null));
        DefaultWebChromeClient.returnFromActivity(Activity.RESULT_CANCELED, null);
        assertNull(second[0]);
    }

    /** The camera permission refused for good: a file input still offers the device's files. */
    @Test
    public void refusedCameraStillOffersFiles() throws Exception {
        ModuleActivity a = Nav.home();
        WebView view = a.getWebFragment().mWebView;
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Asked before, and the system shows no rationale any more.
        AppConfig.getGlobalPreferences().edit().putBoolean(Manifest.permission.CAMERA, true).commit();
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> { }, null));
        // The intent started is GET_CONTENT itself, with no chooser around it, since there is no
        // camera to offer beside it.
        Intent files = shadowOf(a).getNextStartedActivity();
        assertNotNull(files);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        // The open chooser is answered as cancelled, as it is when the user dismisses the picker.
        DefaultWebChromeClient.returnFromActivity(Activity.RESULT_CANCELED, null);
    }
}
