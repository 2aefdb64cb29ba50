package welbemex.kurogo.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import welbemex.kurogo.R;
import welbemex.kurogo.StartApp;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.views.BottomBarLoader;

/** Job 7: the offline bar on losing the network, the cache offline, and the "content updated" snackbar reloading the page. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @After
    public void stop() {
        Nav.stop();
    }

    /**
     * Sets the network before the broadcast, because receivers read the active network when the
     * broadcast arrives.
     */
    static void network(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        setNetwork(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Changes the network without a broadcast, as when the change came while the app was in the background. */
    static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app sees as offline.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void offlineBarAndReloadOnReconnect() throws Exception {
        ModuleActivity a = Nav.home();
        // A page that the app keeps in its cache.
        String latest = Nav.root() + "news/latest";
        ModuleNavigationTest.tap(a, latest);
        assertTrue(Nav.url(a), Nav.waitFor(() -> Nav.shows(a, latest::equals)));
        BottomBarLoader bar = KurogoApplication.getApplication().mBottomLoader;
        // Compared by identity below: the reconnect must load the page anew.
        Object shown = shadowOf(a.getWebFragment().mWebView).getLastLoadDataWithBaseURL();

        // Losing the network shows the offline bar; getting it back hides it, reloads the page and
        // ends with no loader.
        network(false);
        assertTrue(Nav.waitFor(() -> bar.getVisibility() == View.VISIBLE));
        assertEquals(BottomBarLoader.IndicatorMode.Offline, bar.getIndicatorMode());
        network(true);
        // Waits for all three at once: bar hidden, nothing loading, and a new load.
        assertTrue(Nav.waitFor(() -> bar.getVisibility() == View.GONE && !a.isLoadingNow()
                && shadowOf(a.getWebFragment().mWebView).getLastLoadDataWithBaseURL() != shown));
    }

    /** A new page's load skipped while the loader shows leaves the page free to load it once the loader has gone. */
    @Test
    public void skippedLoadLeavesLaterLoads() throws Exception {
        ModuleActivity a = Nav.home();
        WebFragment page = a.getWebFragment();
        // Private flag, read by reflection to see when a skipped load has released the page.
        java.lang.reflect.Field running = WebFragment.class.getDeclaredField("mRequestIsRunning");
        running.setAccessible(true);
        String news = Nav.root() + "news/";

        // With the loader showing, this reload is skipped; the wait checks that the flag does not
        // stay set.
        a.showBottomLoader();
        page.reloadPage(KGOURL.forString(news));
        assertTrue(Nav.waitFor(() -> !isRunning(running, page)));
        a.hideBottomLoader();
        assertTrue(Nav.waitFor(() -> !a.isLoadingNow()));
        // The same URL again; it must load now that the loader is gone.
        page.reloadPage(KGOURL.forString(news));
        assertTrue(Nav.url(a), Nav.waitFor(() -> Nav.shows(a, news::equals)));
    }

    private static boolean isRunning(java.lang.reflect.Field running, WebFragment page) {
        try {
            return running.getBoolean(page);
        } catch (IllegalAccessException e) {
            // Access was opened with setAccessible above, so a failure here fails the test.
            throw new AssertionError(e);
        }
    }

    @Test
    public void offlineNavigationFallsBackToCache() throws Exception {
        ModuleActivity a = Nav.home();
        ListView list = a.findViewById(R.id.left_drawer_list);
        String news = Nav.root() + "news/";
        // Opening news once puts it in the cache for the offline part below.
        DrawerTest.row(list, "News").performClick();
        assertTrue(Nav.waitFor(() -> Nav.shows(a, news::equals)));
        a.onBackPressed();
        assertTrue(Nav.waitFor(() -> Nav.shows(a, (Nav.root() + "home/")::equals)));

        // Offline with the change unannounced: a page not in the cache is refused; a cached one
        // opens from the cache, and the app then tells itself it is offline.
        Nav.server.stop();
        // No broadcast, so the app still believes it is online until a request fails.
        setNetwork(false);
        DrawerTest.row(list, "Guide").performClick();
        // Guide was never opened, so it has no cached copy to fall back on.
        assertEquals(a.getString(R.string.error_connection_not_established_detail), ShadowToast.getTextOfLatestToast());
        DrawerTest.row(list, "News").performClick();
        assertTrue(Nav.url(a), Nav.waitFor(() -> Nav.shows(a, news::equals)));
        // The page's content comes from the cache, since the server is stopped.
        assertTrue(shadowOf(a.getWebFragment().mWebView).getLastLoadDataWithBaseURL().data.contains("No news today"));
        // The app reaches the offline state itself, without the connectivity broadcast.
        assertTrue(Nav.waitFor(() -> !KurogoApplication.getApplication().sIsConnected));
    }

    /** After a request that was redirected, a background refresh of a cached page that is not shown leaves the shown page. */
    @Test
    public void refreshOfPageNotShownAfterRedirectLeavesShownPage() throws Exception {
        Path data = siteData();
        ModuleActivity a = Nav.home(data.toString());
        String latest = Nav.root() + "news/latest";
        String home = Nav.root() + "home/";
        // Caches latest before the site data changes.
        OKGoConnection.makeBlockingRequest(a, latest).close();
        // The site's own address redirects to its home page.
        OKGoConnection.makeBlockingRequest(a, Nav.server.getUrl() + "main").close();
        // The server now has a newer latest than the cache.
        eveningEdition(data);
        // From the cache, and refreshed from the server in the background.
        OKGoConnection.makeBlockingRequest(a, latest).close();
        // Lets the background refresh finish before checking that home is still shown.
        StartApp.settle();
        // A direct check, not a wait: after settle nothing more should change.
        assertTrue(Nav.url(a), Nav.shows(a, home::equals));
        assertTrue(shadowOf(a.getWebFragment().mWebView).getLastLoadDataWithBaseURL().data.contains("Main Campus"));
    }

    /** A copy of the site data, which a test may change. */
    static Path siteData() throws java.io.IOException {
        // A temp copy, so edits never touch the shared site.json. REPLACE_EXISTING is needed
        // because createTempFile has already created the file.
        Path data = Files.createTempFile("site", ".json");
        Files.copy(Paths.get("stubs/standin/site/site.json"), data, StandardCopyOption.REPLACE_EXISTING);
        return data;
    }

    /** The news page "latest" changes on the server. */
    static void eveningEdition(Path data) throws java.io.IOException {
        // Replaces every "Morning edition". If none is present the file stays the same, and waits
        // for "Evening edition" time out.
        Files.write(data, new String(Files.readAllBytes(data), StandardCharsets.UTF_8)
                .replace("Morning edition", "Evening edition").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void changedContentOnReturnOffersReload() throws Exception {
        Path data = siteData();
        ModuleActivity a = Nav.home(data.toString());
        // Tapping reload must show the server's new content.
        reloadOffered(a, data).performClick();
        assertTrue(Nav.waitFor(() -> shadowOf(a.getWebFragment().mWebView).getLastLoadDataWithBaseURL().data.contains("Evening edition")));
    }

    /** The reload offered is tapped after the splash came back (the network returned): no page to reload, no crash. */
    @Test
    public void reloadTappedWhileSplashShows() throws Exception {
        Path data = siteData();
        ModuleActivity a = Nav.home(data.toString());
        Button reload = reloadOffered(a, data);
        // Brings back the splash, which removes the web fragment before the tap.
        a.runHello();
        reload.performClick();
        // The tap found no page and left the fragment null.
        assertNull(a.getWebFragment());
    }

    /** Returns to the page "latest" after it changed on the server, until the app offers to reload it; returns the offer's button. */
    static Button reloadOffered(ModuleActivity a, Path data) throws Exception {
        // A page the server lets the app keep for a while, whose content changes while the user is elsewhere: on
        // return the cached copy shows, the background refresh finds the change and offers to reload.
        String latest = Nav.root() + "news/latest";
        String news = Nav.root() + "news/";
        // Visiting latest first caches it; then news goes on top of it.
        ModuleNavigationTest.tap(a, latest);
        assertTrue(Nav.url(a), Nav.waitFor(() -> Nav.shows(a, latest::equals)));
        ModuleNavigationTest.tap(a, news);
        assertTrue(Nav.url(a), Nav.waitFor(() -> Nav.shows(a, news::equals)));

        // Changed while news is shown, so latest is stale when back returns to it.
        eveningEdition(data);
        a.onBackPressed();
        assertTrue(Nav.url(a), Nav.waitFor(() -> Nav.shows(a, latest::equals)));
        // The cached copy shows first, before the refresh finds the change.
        assertTrue(shadowOf(a.getWebFragment().mWebView).getLastLoadDataWithBaseURL().data.contains("Morning edition"));
        // The offer appears only once the background refresh has seen the change.
        assertTrue(Nav.waitFor(() -> a.findViewById(android.support.design.R.id.snackbar_action) != null));
        Button reload = a.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(a.getString(R.string.reload), reload.getText().toString());
        return reload;
    }
}
