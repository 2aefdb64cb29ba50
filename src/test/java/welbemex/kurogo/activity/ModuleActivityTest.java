/*
 * Robolectric tests that drive ModuleActivity from a cold start. The first test gets the launch
 * intent from the package manager and builds the activity through its whole lifecycle. It then
 * sleeps and drains the main looper in turns until the background hello request ends. Any uncaught
 * exception from any thread is collected in a list that must stay empty. The second test launches
 * through StartApp, lets pending work settle, runs an API task with an empty argument, and waits
 * for the toolbar's content_frame tag to clear.
 */
package welbemex.kurogo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import welbemex.kurogo.R;
import welbemex.kurogo.StartApp;
import welbemex.kurogo.api.OKHello;
import welbemex.kurogo.application.KurogoApplication;

@RunWith(RobolectricTestRunner.class)
public class ModuleActivityTest {

    /**
     * The launcher's intent opens ModuleActivity in the manifest's Application. With no site
     * server, hello fails in the background; nothing may crash on the way.
     */
    @Test
    public void launcherStartsModuleActivity() throws Exception {
        // Synchronized because the handler can be called on background threads while the main
        // thread later reads the list.
        final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        // The old handler is kept so the finally block can put it back; otherwise the capturing
        // handler would stay in place for later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            KurogoApplication application = (KurogoApplication) RuntimeEnvironment.getApplication();
            Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            assertNotNull(launch);
            assertEquals(ModuleActivity.class.getName(), launch.getComponent().getClassName());

            ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class, launch).setup().get();
            // At most 100 passes of 50 ms, about 5 seconds, before giving up. Each pass drains the
            // main looper so callbacks posted by the request run.
            for (int i = 0; i < 100 && OKHello.isHelloRequestInProgress(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // One more wait and drain after the flag clears, so work posted just as the request
            // ended also runs before the checks.
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();

            // Comparing against an empty list puts any captured throwables into the failure
            // message.
            assertEquals(Collections.emptyList(), crashes);
            assertNotNull(activity.findViewById(R.id.drawer_layout));
            assertNotNull(activity.findViewById(R.id.content_frame));
            assertSame(activity, application.sCurrentActivity);
            assertTrue(KurogoApplication.appIsActive());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /** A token login task whose toolbar holds no login URL it can read ends without a crash. */
    @Test
    public void tokenLoginTaskWithoutLoginUrl() throws Exception {
        ModuleActivity activity = StartApp.launch(a -> true);
        StartApp.settle();
        activity.runAPITask("");
        // The result of waitFor is asserted so that a timeout fails the test instead of passing
        // quietly.
        assertTrue(StartApp.waitFor(() -> activity.getToolbar().getTag(R.id.content_frame) == null));
    }
}
