package welbemex.kurogo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import com.welbemex.zensarix.ZensaRixService;

import okhttp3.Dispatcher;

import standin.rest.RestServer;
import standin.site.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.api.OKHello;
import welbemex.kurogo.navigation.data.KGONavigationLink;
import welbemex.kurogo.site.KurogoSite;

/**
 * The README's start command (run by name, outside the test run): starts the site server stand-in
 * on the port of the setting kurogo_url and the SDK's REST stand-in on its setting's port, opens the
 * app as the launcher does and prints the home screen, then what the REST stand-in holds once the
 * SDK session (the bound-service plug-in) has started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // On the port kurogo_url names, because the app reads its site URL from that setting.
        SiteServer server = startSiteServer();
        RestServer rest = RestServer.start();
        try {
            ModuleActivity activity = launch(a -> a.getWebFragment() != null && page(a) != null);
            // The menus and siteconfig requests end before the screen is printed.
            settle();
            System.out.println(screen(activity));
            // Robolectric records the plug-in's bindService but creates no service: play the system's part.
            Intent bound = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Skips other started services. The plug-in's bind must be among the recorded intents;
            // once they run out the next one is null.
            while (!bound.getComponent().getClassName().equals(ZensaRixService.class.getName())) {
                bound = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            }
            Robolectric.buildService(ZensaRixService.class, bound).create().bind();
            // At most 400 × 50 ms = 20 s; the state is printed even if the session never started.
            for (int i = 0; i < 400 && !ZensaRixService.sInitialized; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            try (InputStream in = new URL(rest.getUrl() + "standin/state").openStream()) {
                System.out.println("SDK session: " + ZensaRixService.sInitialized + "\nREST stand-in: "
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            // Both servers stop even when the launch or the bind fails.
            rest.stop();
            server.stop();
        }
    }

    /** The site server stand-in on the port kurogo_url names, with its data file. */
    public static SiteServer startSiteServer() throws Exception {
        // The URL must name a port; Uri.getPort gives -1 when it names none.
        Uri site = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.kurogo_url));
        // The system property siteserver.data can name another data file.
        SiteServer server = new SiteServer(site.getPort(),
                System.getProperty("siteserver.data", "stubs/standin/site/site.json"));
        server.start();
        return server;
    }

    /**
     * Launches the launcher's activity and drives the main looper until shown is true (at most 20 s).
     * As in a new process, what an earlier test started has ended first and no earlier activity's
     * splash still listens for site changes.
     */
    public static ModuleActivity launch(Predicate<ModuleActivity> shown) throws Exception {
        settle();
        // mSiteListeners is static, so an earlier activity's splash would still be called on a
        // site change.
        java.lang.reflect.Field listeners = KurogoSite.class.getDeclaredField("mSiteListeners");
        listeners.setAccessible(true);
        ((java.util.List<?>) listeners.get(null)).clear();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class named by the launch intent must be a ModuleActivity subclass; asSubclass
        // throws otherwise.
        ModuleActivity activity = (ModuleActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(ModuleActivity.class), launch).setup().get();
        // 400 × 50 ms = 20 s at most; it returns even if shown never became true, and callers
        // check again.
        for (int i = 0; i < 400 && !shown.test(activity); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Waits (see waitFor) until the app's requests have ended: no call of its HTTP client and no
     * background task (the app starts its hello and menus requests from AsyncTasks) runs or waits,
     * and no hello is in progress; checked again after the main looper ran what they posted (a
     * hello's onPostExecute starts the siteconfig request), at most five rounds.
     */
    public static void settle() throws InterruptedException {
        Dispatcher calls = OKGoConnection.interceptorClient().dispatcher();
        // AsyncTask's pool is a ThreadPoolExecutor, whose counts show running and waiting tasks.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // waitFor ends with one more looper run and answers again; if that run started a request,
        // the answer is false and another round follows. Five rounds of up to 20 s each, 100 s at
        // most.
        for (int i = 0; i < 5 && !waitFor(() -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0
                && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && !OKHello.isHelloRequestInProgress()); i++) {
            // Not yet settled: wait again.
        }
    }

    /**
     * Drives the main looper until done is true (at most 20 s), letting the device's clock run as the
     * test waits (delayed work, such as Picasso's delivery of an image, comes due); returns done's
     * last answer.
     */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // The device clock moves 50 ms for each 50 ms slept, so delayed work comes due.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Runs what is due once more, so the answer returned is the state after that run.
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /** The web view's last page: "URL\nHTML", or null before one was loaded. */
    public static String page(ModuleActivity activity) {
        WebView webView = activity.getWebFragment().mWebView;
        if (webView == null) {
            return null;
        }
        ShadowWebView shadow = shadowOf(webView);
        // loadDataWithBaseURL carries its own URL and is preferred; loadData has none, so the last
        // loaded URL goes with it.
        if (shadow.getLastLoadDataWithBaseURL() != null) {
            return shadow.getLastLoadDataWithBaseURL().baseUrl + "\n" + shadow.getLastLoadDataWithBaseURL().data;
        }
        if (shadow.getLastLoadData() != null) {
            return shadow.getLastLoadedUrl() + "\n" + shadow.getLastLoadData().data;
        }
        // "URL\n" with no HTML, so splitting it gives an empty HTML part.
        return shadow.getLastLoadedUrl() == null ? null : shadow.getLastLoadedUrl() + "\n";
    }

    /** What the screen shows: action bar title, drawer entries, web view URL and HTML start. */
    public static String screen(ModuleActivity activity) {
        StringBuilder out = new StringBuilder();
        out.append("Title: ").append(activity.getSupportActionBar() == null ? null : activity.getSupportActionBar().getTitle()).append('\n');
        out.append("Drawer:\n");
        // The adapter is null before the menus have loaded; the loop then adds nothing.
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.left_drawer_list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof KGONavigationLink) {
                KGONavigationLink link = (KGONavigationLink) item;
                out.append("  ").append(link.mTitle).append(link.mSubtitle == null ? "" : " (" + link.mSubtitle + ")")
                        .append(" -> ").append(link.mURL == null ? null : link.mURL.getExternalString()).append('\n');
            } else if (item != null) {
                // Items that are not links, such as headers, are shown in brackets.
                out.append(" [").append(item).append("]\n");
            }
        }
        String page = activity.getWebFragment() == null ? null : page(activity);
        // A limit of 2 keeps newlines inside the HTML: "u\n<p>\n</p>" gives "u" and "<p>\n</p>".
        String[] urlAndHtml = page == null ? new String[] {null, null} : page.split("\n", 2);
        out.append("URL: ").append(urlAndHtml[0]).append('\n');
        String html = urlAndHtml[1];
        // Only the first 200 characters are printed, followed by "...".
        out.append("HTML: ").append(html == null || html.length() <= 200 ? html : html.substring(0, 200) + "...").append('\n');
        return out.toString();
    }
}
