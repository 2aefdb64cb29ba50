/*
 * Robolectric tests of DownloadTask against the site server reached through Nav, with Nav.stop
 * called after each test. Each test opens the home screen with Nav.home and hands a URL to
 * DownloadTask. It then inspects the shadow DownloadManager: how many requests it holds, each
 * request's URI and title, and whether a DOWNLOAD_COMPLETE receiver is still registered. Opening a
 * finished file is tested by calling DownloadTask's private openDownloadedFile through reflection.
 * The last test rewrites the site data file before the home screen starts and deletes it
 * afterwards.
 */
package welbemex.kurogo.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.utils.DownloadTask;

/** Job 8: a download goes to DownloadManager and, once complete, opens through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @After
    public void stop() {
        // Runs after every test, whether it passed or failed.
        Nav.stop();
    }

    @Test
    public void downloadOpensThroughFileAuthority() throws Exception {
        ModuleActivity a = Nav.home();
        Application app = RuntimeEnvironment.getApplication();
        String pdf = Nav.server.getUrl() + "web/map.pdf";
        // The returned name is the one the task chose: here map.pdf, the last path segment of the
        // URL.
        assertEquals("map.pdf", DownloadTask.downLoadUrl(a, pdf));

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request shows that the call enqueued the download once.
        assertEquals(1, shadowOf(dm).getRequestCount());
        android.database.Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        // The id from the cursor's first row is the key for the shadow's stored request, so its
        // URI and title can be compared with what the task set.
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(pdf, shadowOf(request).getUri().toString());
        assertEquals("map.pdf", shadowOf(request).getTitle().toString());

        // DOWNLOAD_COMPLETE reaches the receiver the task registered.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));

        // The receiver opens the finished file (Robolectric's DownloadManager cursor lacks the
        // platform's column order, so its file is opened here as the receiver does).
        java.io.File file = new java.io.File(app.getCacheDir(), "map.pdf");
        // The file has to exist before it is opened; its bytes are only a PDF header.
        java.nio.file.Files.write(file.toPath(), "%PDF-1.4".getBytes());
        // Reflection reaches the private method; invoke takes a null receiver because the method
        // is static.
        java.lang.reflect.Method opener = DownloadTask.class.getDeclaredMethod("openDownloadedFile", Context.class, android.net.Uri.class, String.class);
        opener.setAccessible(true);
        // The MIME type comes from getMimeType on the path, so the .pdf extension yields the
        // application/pdf type checked below.
        opener.invoke(null, app, android.net.Uri.fromFile(file), DownloadTask.getMimeType(file.getPath()));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getDataString(), open.getDataString().startsWith("content://welbemex.kurogo.FileAuthority/"));
    }

    /** Two downloads run; the first one's completion leaves the receiver listening for the second. */
    @Test
    public void secondDownloadStillHeardAfterFirstCompletes() throws Exception {
        ModuleActivity a = Nav.home();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("map.pdf", DownloadTask.downLoadUrl(a, Nav.server.getUrl() + "web/map.pdf"));
        assertEquals("events.ics", DownloadTask.downLoadUrl(a, Nav.server.getUrl() + "web/events.ics"));
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        android.database.Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        // Only the first download's id is taken; the second stays pending.
        long first = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        c.close();
        // The broadcast names only the first download.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, first));
        // Draining the main looper delivers the broadcast to receivers registered on it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The receiver is still registered, so one completion did not stop it from hearing the
        // pending second download.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    /** A calendar file opened in the app: its loader goes once the file is handed to the downloader. */
    @Test
    public void calendarDownloadHidesItsLoader() throws Exception {
        ModuleActivity a = Nav.home();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        new DownloadTask(Nav.server.getUrl() + "web/events.ics", a).execute();
        // Checked right after execute, while the task still runs, so the snackbar must already be
        // up.
        assertTrue(a.getSnackbar().isShownOrQueued());
        // Both conditions are checked together: the request reached the manager and the snackbar
        // has gone.
        assertTrue(Nav.waitFor(() -> shadowOf(dm).getRequestCount() == 1 && !a.getSnackbar().isShownOrQueued()));
    }

    /** A PDF served at the server's root, without a Content-Disposition: the download goes on without a name. */
    @Test
    public void pdfWithoutAnyNameStillDownloads() throws Exception {
        java.nio.file.Path data = OfflineTest.siteData();
        try {
            com.google.gson.JsonObject site = com.google.gson.JsonParser.parseString(new String(
                    java.nio.file.Files.readAllBytes(data), "UTF-8")).getAsJsonObject();
            com.google.gson.JsonObject pdf = new com.google.gson.JsonObject();
            pdf.addProperty("type", "application/pdf");
            pdf.addProperty("body", "%PDF-1.4\n%%EOF\n");
            // Under the empty key in "web", so the PDF is served at the server's root URL with no
            // path to take a name from.
            site.getAsJsonObject("web").add("", pdf);
            java.nio.file.Files.write(data, site.toString().getBytes("UTF-8"));
            ModuleActivity a = Nav.home(data.toString());
            // No name can be found, yet the assertion below still expects exactly one request.
            assertNull(DownloadTask.downLoadUrl(a, Nav.server.getUrl()));
            DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(dm).getRequestCount());
        } finally {
            java.nio.file.Files.delete(data);
        }
    }
}
