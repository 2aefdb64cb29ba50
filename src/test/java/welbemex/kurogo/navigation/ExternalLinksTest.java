/*
 * Robolectric tests of links tapped in a module page that leave the app. The tapped helper taps a
 * URL through ModuleNavigationTest.tap, waits until the activity has started another activity, and
 * takes that intent off the queue, so each call uses up one started intent in order. Viewer apps
 * are registered with Nav.installViewer and the shadow package manager. A TabsService is bound so
 * Custom Tabs has a service to connect to. The tests then check each intent's action, target
 * package, data and extras.
 */
package welbemex.kurogo.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.customtabs.CustomTabsIntent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsSessionToken;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import welbemex.kurogo.activity.ModuleActivity;

/** Job 5: links in a module page that leave the app. */
@RunWith(RobolectricTestRunner.class)
public class ExternalLinksTest {

    @After
    public void stop() {
        Nav.stop();
    }

    static Intent tapped(ModuleActivity a, String url) throws InterruptedException {
        ModuleNavigationTest.tap(a, url);
        // peek leaves the intent queued so the next line returns the same one. The wait's result
        // is not checked, so a missing intent shows up as null at the caller's assertions.
        Nav.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void browserCustomTabNativeAppIntentAndContactLinks() throws Exception {
        ModuleActivity a = Nav.home();
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        Nav.installViewer("org.example.browser", "https", null);
        Nav.installViewer("org.example.mail", "mailto", null);

        // The system browser, without the app's own parameters.
        Intent browser = tapped(a, "https://www.example.org/info?_kgourl_externalbrowser=1");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("org.example.browser", browser.getComponent().getPackageName());
        // The app's _kgourl_externalbrowser parameter is removed from the URL handed to the
        // browser.
        assertEquals("https://www.example.org/info", browser.getDataString());

        // A Custom Tab falls back to the browser while no browser serves tabs ...
        String tab = "https://www.example.org/tab?_kgourl_nativebrowser=external_embedded";
        // No installed package offers the Custom Tabs service yet, so the tab link goes to the
        // plain browser.
        assertEquals("org.example.browser", tapped(a, tab).getComponent().getPackageName());
        // ... and opens as a tab in one that does.
        Nav.installViewer("org.example.tabs", "http", "www.example.com");
        ComponentName tabs = new ComponentName("org.example.tabs", "org.example.tabs.Tabs");
        // The service plus a filter for the connection action make this package look like one that
        // serves tabs.
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // A bind to that component receives the binder that TabsService returns from onBind.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(tabs, new TabsService().onBind(null));
        Intent customTab = tapped(a, tab);
        // A tab intent names its browser by package rather than by component.
        assertEquals("org.example.tabs", customTab.getPackage());
        // The session extra marks the intent as a Custom Tab launch.
        assertTrue(customTab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // A native app by its package.
        Nav.installViewer("org.example.maps", "geo", null);
        // A MAIN/LAUNCHER filter gives the maps package a launcher activity, which the tap by
        // package name opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
                new ComponentName("org.example.maps", "org.example.maps.View"), launcher());
        Intent nativeApp = tapped(a, "kgo://native_app/?_kgourl_nativeappreference=org.example.maps");
        assertEquals("org.example.maps", nativeApp.getComponent().getPackageName());

        // An intent: URI of an app that is not installed goes to its store listing.
        Intent intentUri = tapped(a, "intent://scan/#Intent;scheme=zxing;package=org.example.scanner;end");
        // No package named in the intent URI is installed, so the tap leads to its store details
        // URI.
        assertEquals("market://details?id=org.example.scanner", intentUri.getDataString());

        // Mail.
        Intent mail = tapped(a, "mailto:info@example.org");
        assertEquals("org.example.mail", mail.getComponent().getPackageName());
        assertEquals("mailto:info@example.org", mail.getDataString());
    }

    /** A native app URL whose only viewer lacks the default category goes to a chooser that targets it. */
    @Test
    public void nativeAppUrlWithoutDefaultViewerGoesToChooser() throws Exception {
        ModuleActivity a = Nav.home();
        ComponentName viewer = new ComponentName("org.example.reader", "org.example.reader.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The filter has BROWSABLE but not DEFAULT, which is what sends the link to a chooser.
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("reader");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // The reader URL is encoded so that it travels as one query parameter value.
        Intent chooser = tapped(a, "kgo://native_app/?_kgourl_nativeappreference=" + Uri.encode("reader://book/7"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(target);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("reader://book/7", target.getDataString());
        // The chooser's first initial intent targets the registered viewer directly.
        assertEquals(viewer, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getComponent());
    }

    /** The tab service of the browser that serves Custom Tabs. */
    static class TabsService extends CustomTabsService {
        /**
         * Every callback gives a fixed answer at once; the tests only need the service to bind and
         * accept a session.
         */
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken s, Uri u, Bundle b, List<Bundle> l) { return true; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken s, Bundle b) { return true; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken s, Uri u) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken s, String m, Bundle b) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken s, int r, Uri u, Bundle b) { return false; }
    }

    /**
     * A MAIN action with the LAUNCHER category, the filter a launchable app's entry activity
     * declares.
     */
    static IntentFilter launcher() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }
}
