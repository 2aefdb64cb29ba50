package welbemex.kurogo.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.site.KurogoSite;

/** Job 10: a site link switches the site, an app link switches the app. */
@RunWith(RobolectricTestRunner.class)
public class SiteSwitchTest {

    @After
    public void stop() {
        Nav.stop();
    }

    @Test
    public void siteAndAppSwitchLinks() throws Exception {
        ModuleActivity a = Nav.home();
        String north = Nav.server.getUrl() + "north";

        // Type site with siteswitch north: the site changes while the app stays the same.
        ModuleNavigationTest.tap(a, north + "/home/?_kgourl_type=site&_kgourl_siteswitch=north");
        assertTrue(Nav.waitFor(() -> Nav.shows(a, u -> u.startsWith(north + "/home"))));
        // The base URL has no trailing slash.
        assertEquals(north, KurogoSite.getBaseUrl());

        // Type app back to main lands on main's home page.
        ModuleNavigationTest.tap(a, Nav.root() + "?_kgourl_type=app&_kgourl_siteswitch=main");
        assertTrue(Nav.waitFor(() -> Nav.shows(a, u -> u.equals(Nav.root() + "home/"))));
        assertEquals(Nav.server.getUrl() + "main", KurogoSite.getBaseUrl());
    }

    /** An app link to a site not visited before: main's sign-in settings neither stay nor are saved for north. */
    @Test
    public void appSwitchToNewSiteKeepsNothingOfTheOld() throws Exception {
        ModuleActivity a = Nav.home();
        String north = Nav.server.getUrl() + "north";
        // The message shows the actual URL when the check fails.
        assertTrue(KurogoSite.getAuthFailURL(), KurogoSite.getAuthFailURL().startsWith(Nav.root()));

        ModuleNavigationTest.tap(a, north + "/?_kgourl_type=app&_kgourl_siteswitch=north");
        assertTrue(Nav.waitFor(() -> Nav.shows(a, u -> u.startsWith(north + "/home"))));
        assertEquals("north", KurogoSite.getAuthorityID());
        // Empty, because north set none and main's setting did not carry over.
        assertEquals("", KurogoSite.getAuthFailURL());
        // SiteInfo as saved for north, which must not hold main's URLs.
        String saved = AppConfig.getSitePreferences(KurogoSite.getCurrentSiteId()).getString("SiteInfo", null);
        assertFalse(saved, saved.contains(Nav.root()));
    }

    /** A home URL that is the bare site root: a one-segment URL is simply not the home page. */
    @Test
    public void homeAtSiteRootIsNoMatchForOneSegment() {
        String home = KurogoSite.getHomeUrl();
        // KurogoSite holds the home URL statically, so it is restored even when the assert fails.
        try {
            KurogoSite.setHomeURL("http://localhost:8089");
            // One segment after a bare root must not count as home.
            assertFalse(KurogoSite.homePathCheck("http://localhost:8089/news"));
        } finally {
            KurogoSite.setHomeURL(home);
        }
    }
}
