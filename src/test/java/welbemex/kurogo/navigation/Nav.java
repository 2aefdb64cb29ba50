package welbemex.kurogo.navigation;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import android.webkit.WebView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.site.SiteServer;
import welbemex.kurogo.R;
import welbemex.kurogo.StartApp;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.site.KurogoSite;

/** The README start's setup for the navigation tests: own site server, current site main, launch to the home page. */
final class Nav {

    /**
     * Set by home() and stopped by stop(); all the navigation test classes share it.
     */
    static SiteServer server;

    /** Starts the site server stand-in on a free port, points the current site at main and opens the home page. */
    static ModuleActivity home() throws Exception {
        return home("stubs/standin/site/site.json");
    }

    /** As home(), with the site data read from this file (on each request). */
    static ModuleActivity home(String data) throws Exception {
        // Port 0 picks a free port. The data file is read on each request, so edits to it show up
        // in later responses.
        server = new SiteServer(0, data);
        server.start();
        // Pointed at main before launch, so the app starts on that site.
        KurogoSite.updateCurrentAppWithKGOURL(KGOURL.forString(root()));
        ModuleActivity activity = StartApp.launch(a -> a.getWebFragment() != null && shows(a, u -> u.equals(root() + "home/")));
        // What the user sees before a tap: the drawer's menus and the site list are in.
        StartApp.settle();
        return activity;
    }

    static String root() {
        return server.getUrl() + "main/";
    }

    /** As StartApp.waitFor: the main looper driven, the clock running, at most 20 s; returns done's last answer. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        return StartApp.waitFor(done);
    }

    /** The URL of the page the web view shows. */
    static String url(ModuleActivity a) {
        String page = a.getWebFragment() == null ? null : StartApp.page(a);
        // StartApp.page has the URL on its first line; the rest of the text is dropped.
        return page == null ? null : page.split("\n", 2)[0];
    }

    /**
     * True when the page shown has a URL that matches and nothing loads; the web view then reports
     * the page finished to its client, as a device's web view does once it has drawn the page.
     */
    static boolean shows(ModuleActivity a, Predicate<String> url) {
        String shown = url(a);
        // A matching URL still counts as not shown while a load is running.
        if (shown == null || !url.test(shown) || a.isLoadingNow()) {
            return false;
        }
        WebView view = a.getWebFragment().mWebView;
        // The tag remembers the last URL reported. Polling then calls onPageFinished once per
        // page, not on every check.
        if (!shown.equals(view.getTag(R.id.content_frame))) {
            view.setTag(R.id.content_frame, shown);
            shadowOf(view).getWebViewClient().onPageFinished(view, shown);
        }
        return true;
    }

    /** Installs an app on the device whose activity views URLs of this scheme (and host, if not null). */
    static ComponentName installViewer(String pkg, String scheme, String host) throws Exception {
        ComponentName component = new ComponentName(pkg, pkg + ".View");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        if (host != null) {
            // Without a host, the filter matches any URL of the scheme.
            filter.addDataAuthority(host, null);
        }
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }

    static void stop() {
        // What the test started ends before the next test's reset: a preference write that the reset
        // cuts off never returns, and its request would stay running for every later settle.
        try {
            // Settle before stopping the server, so running requests can finish against it.
            StartApp.settle();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (server != null) {
            server.stop();
        }
        // FileProvider keeps each authority's roots for the process; the next test has another files dir.
        try {
            // Reads the private field by its name; if the field is renamed, every test fails here
            // in teardown.
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
