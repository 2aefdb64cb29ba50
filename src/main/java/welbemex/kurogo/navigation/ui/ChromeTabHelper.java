/*
 * Opens a URL in a Chrome Custom Tab whose toolbar takes the site's navbar color, with
 * TabLoginActivity.BrowserFallback passed in for the tab helper to fall back on. The constructor
 * does all the work: it binds the custom tabs service to the module activity, registers a one-time
 * lifecycle callback that unbinds the service, then builds the intent and launches the tab.
 */
package welbemex.kurogo.navigation.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.login.CustomTabActivityHelper;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteTheme;

public class ChromeTabHelper {
    public static final String TAG = ChromeTabHelper.class.getSimpleName();

    public ChromeTabHelper(final ModuleActivity modActivity, final String url) {
        final CustomTabActivityHelper tabActivityHelper = new CustomTabActivityHelper();
        tabActivityHelper.bindCustomTabsService(modActivity);

        // Registered for the whole application, so onActivityStopped runs for whichever activity
        // stops first, not only modActivity. It then unbinds modActivity's service and unregisters
        // itself, so it runs only once.
        KurogoApplication.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (modActivity != null) {
                    tabActivityHelper.unbindCustomTabsService(modActivity);
                }
                KurogoApplication.getApplication().unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        SiteTheme theme = KurogoSite.getThemeData();
        // Uses the theme's navbar background once site theme data is loaded; otherwise the default
        // color resource from modActivity.
        int toolbarColor = (theme != null) ? theme.mNavbarBackgroundColor : modActivity.getResources().getColor(R.color.defaultNavbarBackgroundColor);
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(toolbarColor)
                .setShowTitle(true)
                .build();
        // FLAG_ACTIVITY_NO_HISTORY keeps the tab activity out of the history stack, so it is
        // finished once the user leaves it.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        CustomTabActivityHelper.openCustomTab(modActivity, customTabsIntent, Uri.parse(url), new TabLoginActivity.BrowserFallback(url));
    }
}
