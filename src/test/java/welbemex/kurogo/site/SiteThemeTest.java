package welbemex.kurogo.site;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SiteThemeTest {

    /** A listener added again (each hello adds the activity) is told of a theme update once. */
    @Test
    public void listenerAddedTwiceIsToldOnce() {
        // An array, so the lambda can change the count.
        int[] told = {0};
        SiteTheme.SiteThemeUpdatedListener listener = () -> told[0]++;
        SiteTheme.addListener(listener);
        SiteTheme.addListener(listener);
        // Two adds, one call: the second add neither calls the listener nor makes a second entry.
        assertEquals(1, told[0]);
        new SiteTheme().updateListeners();
        // Listeners are told through the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(2, told[0]);
    }
}
