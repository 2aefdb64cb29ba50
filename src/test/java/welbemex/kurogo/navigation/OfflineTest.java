package welbemex.kurogo.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.views.SnackbarLoader;

/** Job 7: the offline bar on losing the network, and the "content updated" snackbar reloading the page. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @After
    public void stop() {
        Nav.stop();
    }

    static void network(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void offlineBarAndUpdatedContent() throws Exception {
        ModuleActivity a = Nav.home();
        BottomBarLoader bar = KurogoApplication.getApplication().mBottomLoader;

        // Losing the network shows the offline bar; getting it back hides it.
        network(false);
        assertTrue(Nav.waitFor(() -> bar.getVisibility() == View.VISIBLE));
        assertEquals(BottomBarLoader.IndicatorMode.Offline, bar.getIndicatorMode());
        network(true);
        assertTrue(Nav.waitFor(() -> bar.getVisibility() == View.GONE));

        // A background refresh with changed content offers a reload that shows it.
        String home = Nav.root() + "home/";
        String[] content = {home, "<html><body>Updated</body></html>", "text/html", "utf-8", "\"new\""};
        Intent updated = new Intent(SnackbarLoader.TAG);
        updated.putExtra("PageOptions", ((welbemex.kurogo.fragment.OKGoFragment) a.getWebFragment()).mPageOptions);
        updated.putExtra("PageContent", content);
        LocalBroadcastManager.getInstance(a).sendBroadcast(updated);
        Nav.waitFor(() -> a.findViewById(android.support.design.R.id.snackbar_action) != null);
        Button reload = a.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(a.getString(R.string.reload), reload.getText().toString());
        reload.performClick();
        assertTrue(Nav.waitFor(() -> content[1].equals(shadowOf(a.getWebFragment().mWebView).getLastLoadDataWithBaseURL().data)));
    }
}
