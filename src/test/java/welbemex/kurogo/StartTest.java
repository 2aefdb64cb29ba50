package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.site.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.site.KurogoSite;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher's start reaches the home page, with the drawer built from the stand-in's menus. */
    @Test
    public void startShowsHomePageWithMenus() throws Exception {
        SiteServer server = new SiteServer(0, "stubs/standin/site/site.json");
        server.start();
        try {
            String root = server.getUrl() + "main/";
            KurogoSite.updateCurrentAppWithKGOURL(KGOURL.forString(root));
            // The launch returns once both the web fragment and its page exist. The menus are
            // awaited separately below.
            ModuleActivity activity = StartApp.launch(a -> a.getWebFragment() != null && StartApp.page(a) != null);
            // The menus come by a request of their own, which may end after the page.
            StartApp.settle();
            String screen = StartApp.screen(activity);
            assertTrue(screen, screen.contains("  News (Campus news) -> " + root + "news/\n"));
            assertTrue(screen, screen.contains("URL: " + root + "home/\nHTML: <html><body><h1>Main Campus</h1>"));
        } finally {
            // Settling again here lets any request still in flight end before the server stops,
            // even when an assertion failed.
            StartApp.settle();
            server.stop();
        }
    }

    /** With no server at the site's address, the launch ends in the app's own error dialog. */
    @Test
    public void serverDownShowsErrorAtLaunch() throws Exception {
        int port;
        // Binding port 0 on loopback picks a free port. The socket closes before the launch, so
        // nothing listens there and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        KurogoSite.updateCurrentAppWithKGOURL(KGOURL.forString("http://localhost:" + port + "/main"));
        ModuleActivity activity = StartApp.launch(a -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.generic_error_description),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A failed hello leaves no web fragment behind the dialog.
        assertNull(activity.getWebFragment());
    }
}
