package welbemex.kurogo.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welbemex.kurogo.activity.ModuleActivity;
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

        ModuleNavigationTest.tap(a, north + "/home/?_kgourl_type=site&_kgourl_siteswitch=north");
        assertTrue(Nav.waitFor(() -> Nav.shows(a, u -> u.startsWith(north + "/home"))));
        assertEquals(north, KurogoSite.getBaseUrl());

        ModuleNavigationTest.tap(a, Nav.root() + "?_kgourl_type=app&_kgourl_siteswitch=main");
        assertTrue(Nav.waitFor(() -> Nav.shows(a, u -> u.equals(Nav.root() + "home/"))));
        assertEquals(Nav.server.getUrl() + "main", KurogoSite.getBaseUrl());
    }
}
