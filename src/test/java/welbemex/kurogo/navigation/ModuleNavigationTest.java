package welbemex.kurogo.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.OKBrowserFragment;
import welbemex.kurogo.fragment.OKGoFragment;

/** Job 3: module pages by KGOURL type and navigation parent, the back stack and the page options. */
@RunWith(RobolectricTestRunner.class)
public class ModuleNavigationTest {

    @After
    public void stop() {
        Nav.stop();
    }

    /** Taps a link in the page shown, as the web view hands it to the app's web view client. */
    static void tap(ModuleActivity a, String url) {
        WebView view = a.getWebFragment().mWebView;
        // Does what a web view does: when the client returns false, the view loads the URL itself.
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
    }

    /**
     * Exact match. Where a URL may carry more than the path, the tests use a prefix check instead.
     */
    static boolean shows(ModuleActivity a, String url) {
        return Nav.shows(a, u -> u.equals(url));
    }

    @Test
    public void linksBackAndNavigationParents() throws Exception {
        ModuleActivity a = Nav.home();
        String home = Nav.root() + "home/";
        String news = Nav.root() + "news/";
        // Home allows pull-to-refresh; the news page below turns it off.
        assertTrue(a.getWebFragment().mPullToRefreshLayout.isEnabled());

        // A web link opens the module page with its X-Kurogo-Page-* options.
        tap(a, news);
        assertTrue(Nav.url(a), Nav.waitFor(() -> shows(a, news)));
        assertEquals("News", ((OKGoFragment) a.getWebFragment()).mPageOptions.mTitle);
        assertFalse(a.getWebFragment().mPullToRefreshLayout.isEnabled());
        // Home plus news.
        assertEquals(2, a.getSupportFragmentManager().getBackStackEntryCount());

        // Back returns home.
        a.onBackPressed();
        assertTrue(Nav.url(a), Nav.waitFor(() -> shows(a, home)));
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());

        // A kgo://web URL is a page of the current site; the page's kgobridge back returns home.
        tap(a, "kgo://web/news/");
        // Prefix check: only the news path is tested, not the rest of the URL.
        assertTrue(Nav.url(a), Nav.waitFor(() -> Nav.shows(a, u -> u.startsWith(Nav.root() + "news"))));
        tap(a, "kgobridge://navigation/back");
        assertTrue(Nav.url(a), Nav.waitFor(() -> shows(a, home)));

        // Navigation parent "current" replaces the page in place; back then goes to the page before it.
        tap(a, news);
        assertTrue(Nav.url(a), Nav.waitFor(() -> shows(a, news)));
        String search = Nav.root() + "home/search?_kgourl_navigationparent=current";
        tap(a, search);
        assertTrue(Nav.url(a), Nav.waitFor(() -> Nav.shows(a, u -> u.startsWith(Nav.root() + "home/search"))));
        // Still two entries: the search page took the news page's place instead of being added.
        assertEquals(2, a.getSupportFragmentManager().getBackStackEntryCount());

        // Back skips the replaced news page and lands on home.
        a.onBackPressed();
        assertTrue(Nav.waitFor(() -> shows(a, home)));
        assertTrue(((OKGoFragment) a.getWebFragment()).isSiteHome());

        // An external link opens in the in-app browser.
        tap(a, Nav.server.getUrl() + "web/guide.html");
        assertTrue(Nav.url(a), Nav.waitFor(() -> a.getWebFragment() instanceof OKBrowserFragment && !a.isLoadingNow()));
        // Its "text/html; charset=utf-8" reaches the web view as encoding utf-8.
        assertEquals("utf-8", shadowOf(a.getWebFragment().mWebView).getLastLoadDataWithBaseURL().encoding);
        a.onBackPressed();
        assertTrue(Nav.url(a), Nav.waitFor(() -> shows(a, home)));
    }

    /** A module page asks for HTTP sign-in that the app has no credentials for: the challenge is cancelled, not left pending. */
    @Test
    public void httpAuthWithoutCredentialsIsCancelled() throws Exception {
        ModuleActivity a = Nav.home();
        WebView view = a.getWebFragment().mWebView;
        boolean[] cancelled = {false};
        // Records a cancel. Any attempt to proceed fails the test and names the user it was given.
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new android.webkit.HttpAuthHandler() {
            @Override public boolean useHttpAuthUsernamePassword() { return true; }
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed(String user, String password) { throw new AssertionError(user); }
        }, "localhost", "Staff area");
        assertTrue(cancelled[0]);
    }
}
