package welbemex.kurogo.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.OKBrowserFragment;
import welbemex.kurogo.fragment.OKBrowserFragmentNoNav;

/** Job 4: the in-app browser's buttons, the types of file it meets and the no-nav browser's pull-to-refresh. */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {

    /**
     * Ends this test's server and clears the FileProvider roots before the next test starts
     * another site.
     */
    @After
    public void stop() {
        Nav.stop();
    }

    /** Opens url in the in-app browser from the home page. */
    static OKBrowserFragment open(ModuleActivity a, String url) throws Exception {
        ModuleNavigationTest.tap(a, url);
        // The message is the URL shown, so a timeout reports where the app ended up. Seeing the
        // browser fragment is not enough, because its page may still be loading.
        assertTrue(Nav.url(a), Nav.waitFor(() -> a.getWebFragment() instanceof OKBrowserFragment && !a.isLoadingNow()));
        return (OKBrowserFragment) a.getWebFragment();
    }

    /** Puts a browser for url on top, as when back returns to it, and has it load its page again. */
    static void reopen(ModuleActivity a, String url) {
        // The URL doubles as the fragment's tag and its back stack name.
        OKBrowserFragment f = OKBrowserFragment.newInstance(url);
        a.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f, url).addToBackStack(url).commit();
        // Runs the commit now, so the fragment has its view before it is asked to reload.
        a.getSupportFragmentManager().executePendingTransactions();
        f.reloadPage(null);
    }

    /**
     * Looks at the activity first, then the application, since either one may start the intent.
     * Returns null when neither did. Each call takes the intent it returns off the queue.
     */
    static Intent started(ModuleActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Counts all download requests made in this test, so callers compare it with a count taken
     * beforehand rather than with a fixed number.
     */
    static int downloads() {
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        return shadowOf(dm).getRequestCount();
    }

    @Test
    public void buttonsFilesAndPullToRefresh() throws Exception {
        ModuleActivity a = Nav.home();
        String web = Nav.server.getUrl() + "web/";
        // A PDF and a calendar file go to the downloader, a zip to a chooser.
        int before = downloads();
        reopen(a, web + "map.pdf");
        assertTrue(Nav.waitFor(() -> downloads() == before + 1));
        reopen(a, web + "events.ics");
        assertTrue(Nav.waitFor(() -> downloads() == before + 2));
        reopen(a, web + "report.zip");
        // The result is not asserted here; the null check on the started intent below catches a
        // timeout.
        Nav.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = started(a);
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the view intent, and the wrapped intent carries the zip's URL.
        assertEquals(web + "report.zip", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // A 401 page loads in the web view, which asks for the sign-in.
        reopen(a, web + "staff.html");
        // A web view load rather than loaded data, so the web view itself meets the 401.
        assertTrue(Nav.waitFor(() -> (web + "staff.html").equals(shadowOf(a.getWebFragment().mWebView).getLastLoadedUrl())));

        // Pops back to the single home entry, so the next browser opens from the home page.
        while (a.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            a.getSupportFragmentManager().popBackStackImmediate();
        }
        OKBrowserFragment f = open(a, web + "guide.html");
        WebView view = f.mWebView;
        // The web view's history after following a link, as a device's records it.
        shadowOf(view).pushEntryToHistory(web + "guide.html");
        shadowOf(view).pushEntryToHistory(web + "staff.html");
        shadowOf(view).getWebViewClient().onPageFinished(view, web + "staff.html");
        android.view.View bar = f.getView();
        assertTrue(bar.findViewById(R.id.urla_action_back).isEnabled());
        assertFalse(bar.findViewById(R.id.urla_action_forward).isEnabled());

        // Back and forward walk the page history.
        bar.findViewById(R.id.urla_action_back).performClick();
        assertEquals(web + "guide.html", view.getUrl());
        assertTrue(bar.findViewById(R.id.urla_action_forward).isEnabled());
        bar.findViewById(R.id.urla_action_forward).performClick();
        assertEquals(web + "staff.html", view.getUrl());

        // Open externally hands the page to the system.
        bar.findViewById(R.id.urla_action_external).performClick();
        Intent external = started(a);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(web + "staff.html", external.getDataString());

        // Refresh fetches the page again.
        bar.findViewById(R.id.urla_action_refresh).performClick();
        assertTrue(Nav.waitFor(() -> !a.isLoadingNow()));
        // Refresh also clears the web view's cache, not just reloading.
        assertTrue(shadowOf(view).wasClearCacheCalled());

        // The browser without buttons reloads on pull-to-refresh.
        while (a.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            a.getSupportFragmentManager().popBackStackImmediate();
        }
        OKBrowserFragment noNav = open(a, web + "guide.html?_kgourl_nativebrowser=internal_page");
        assertTrue(noNav instanceof OKBrowserFragmentNoNav);
        // Compared by identity below, so a new load counts even when it shows the same content.
        Object shown = shadowOf(noNav.mWebView).getLastLoadDataWithBaseURL();
        // Set the way a pull would set it before the layout calls onRefresh.
        noNav.mPullToRefreshLayout.setRefreshing(true);
        ((OKBrowserFragmentNoNav) noNav).onRefresh();
        assertTrue(Nav.waitFor(() -> shadowOf(noNav.mWebView).getLastLoadDataWithBaseURL() != shown));
    }

    @Test
    public void linksInsideBrowserPageGoAsFromModulePage() throws Exception {
        ModuleActivity a = Nav.home();
        String web = Nav.server.getUrl() + "web/";
        WebView view = open(a, web + "guide.html").mWebView;
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        // A PDF goes to the downloader, mail to the app for mailto; a page loads in the same web view.
        int before = downloads();
        // True means the client handled the URL itself. False, as for staff.html below, leaves the
        // load to the web view.
        assertTrue(client.shouldOverrideUrlLoading(view, web + "map.pdf"));
        assertTrue(Nav.waitFor(() -> downloads() == before + 1));
        // A mailto viewer is installed so the mail link has an activity to go to.
        Nav.installViewer("org.example.mail", "mailto", null);
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:info@example.org"));
        assertEquals("mailto:info@example.org", started(a).getDataString());
        assertFalse(client.shouldOverrideUrlLoading(view, web + "staff.html"));
    }
}
