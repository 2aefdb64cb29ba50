/*
 * Robolectric tests of the navigation drawer and the profile popup menu on the home screen that
 * Nav.home opens. The row helper finds a list entry by its KGONavigationLink title and builds its
 * view from the adapter, so the tests click the same kind of view the list shows. The tests check
 * the drawer's search header, footer, section label and icon loading. They then click rows and
 * wait for the web fragment's URL, a started activity, or an entry in the server's outbound-link
 * log.
 */
package welbemex.kurogo.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKLegacyNavigation;
import welbemex.kurogo.navigation.data.KGOLegacyMenu;
import welbemex.kurogo.navigation.data.KGONavigationLink;
import welbemex.kurogo.site.KurogoSite;

/** Jobs 1 and 2: the navigation drawer and the user menu, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @After
    public void stop() {
        Nav.stop();
    }

    /** The row of the drawer (or popup) list whose link has this title, as the list shows it. */
    static View row(ListView list, String title) {
        // The list's adapter counts header and footer views too, so position 0 is the search
        // header and the last position is the footer.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not links, such as the section title string "Links", are skipped.
            if (item instanceof KGONavigationLink && title.equals(((KGONavigationLink) item).mTitle)) {
                // A null convertView makes the adapter build a new row view.
                return adapter.getView(i, null, list);
            }
        }
        // Throwing rather than returning null makes a missing title fail with its name in the
        // message.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void drawerHasSearchFooterSectionsIconsAndOpensModules() throws Exception {
        ModuleActivity a = Nav.home();
        ListView list = a.findViewById(R.id.left_drawer_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("Search", String.valueOf(((SearchView) adapter.getView(0, null, list)).getQueryHint()));
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("Main Campus", ((TextView) adapter.getView(adapter.getCount() - 1, null, list)).getText().toString());
        // Position 4 counts the header at 0, so the section title sits after three rows.
        assertEquals("Links", adapter.getItem(4));
        View guide = row(list, "Guide");
        ImageView icon = guide.findViewById(R.id.navmenuItemIcon);
        // The icon is filled in asynchronously, so the test waits for it rather than checking at
        // once.
        assertTrue(Nav.waitFor(() -> icon.getDrawable() != null));

        row(list, "News").performClick();
        assertTrue(Nav.waitFor(() -> (Nav.root() + "news/").equals(Nav.url(a))));
        // The page HTML is read from the last loadDataWithBaseURL call on the fragment's web view.
        assertTrue(shadowOf(a.getWebFragment().mWebView).getLastLoadDataWithBaseURL().data.contains("No news today"));

        // A contact link with outbound-link analytics on: the dialer opens and the click is reported.
        Nav.installViewer("org.example.dialer", "tel", null);
        row(list, "Call us").performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals("org.example.dialer", call.getComponent().getPackageName());
        assertEquals("tel:5550100", String.valueOf(call.getData()));
        assertTrue(Nav.waitFor(() -> !Nav.server.outboundLinks().isEmpty()));
        Map<String, String> link = Nav.server.outboundLinks().get(0);
        assertEquals("news", link.get("module"));
        assertEquals("index", link.get("command"));
        assertEquals("Call us", link.get("text"));
        assertEquals("navmenu", link.get("area"));

        // Legacy navigation builds the drawer as well.
        new OKLegacyNavigation().makeRequest();
        assertTrue(Nav.waitFor(() -> KurogoSite.getNavigationMenuData() instanceof KGOLegacyMenu
                && list.getAdapter().getCount() > 0));
        // row throws when the title is absent, so this line passes only if News is found.
        assertNotNull(row(list, "News"));
    }

    /** A contact link tapped in the drawer while the splash shows again (the network came back): the dialer opens. */
    @Test
    public void contactLinkWhileSplashShows() throws Exception {
        ModuleActivity a = Nav.home();
        // The row view is taken before runHello, so the click goes to a view built from the drawer
        // as it stood before the splash.
        View callUs = row(a.findViewById(R.id.left_drawer_list), "Call us");
        Nav.installViewer("org.example.dialer", "tel", null);
        a.runHello();
        callUs.performClick();
        assertEquals("tel:5550100", String.valueOf(shadowOf(a).getNextStartedActivity().getData()));
    }

    @Test
    public void profileOpensUserMenuWithProfileImage() throws Exception {
        ModuleActivity a = Nav.home();
        // The profile image is stored as a tag on the drawer layout, and the menu is opened only
        // once it is a BitmapDrawable.
        assertTrue(Nav.waitFor(() -> a.findViewById(R.id.drawer_layout).getTag(R.id.drawer_layout) instanceof BitmapDrawable));
        shadowOf(a).clickMenuItem(R.id.menu_profile);
        // A condition that never holds makes waitFor wait its full time, giving the popup time to
        // show; its result is ignored.
        Nav.waitFor(() -> false);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        ListView popup = (ListView) window.getContentView();
        row(popup, "Notifications").performClick();
        assertTrue(Nav.waitFor(() -> (Nav.root() + "notifications/").equals(Nav.url(a))));
    }
}
