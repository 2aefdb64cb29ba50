/*
 * Opens a login URL in a Custom Tab, or in an external browser through DroidUtils when tabs are
 * not available. newInstance builds the URL from a KGOURL with LoginUtils and stores it under
 * LoginActivity.TAG. The first resume that has this extra opens the tab and sets mTabShown. Any
 * later resume, such as the one after the user comes back from the tab, goes to the else branch:
 * it sets RESULT_CANCELED and finishes. The tabs service is bound in onStart and unbound in
 * onStop.
 */
package welbemex.kurogo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import welbemex.kurogo.R;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.login.CustomTabActivityHelper;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteTheme;
import welbemex.kurogo.utils.DroidUtils;
import welbemex.kurogo.utils.LoginUtils;

public class TabLoginActivity extends AppCompatActivity {

    public static final String TAG = TabLoginActivity.class.getSimpleName();
    /**
     * Once set it stays true for the life of this instance; onNewIntent does not reset it.
     */
    private boolean mTabShown = false;

    /* request code for the login flow */
    public static int LOGIN_REQUEST_CODE = 0x1E;
    private CustomTabActivityHelper mCustomTabActivityHelper;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extra = intent.getExtras();
        if (extra != null) {
            // New extras are merged into the current intent, but because mTabShown is already set,
            // the next resume still cancels.
            getIntent().putExtras(extra);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
        mCustomTabActivityHelper = new CustomTabActivityHelper();
    }

    public static Intent newInstance(ModuleActivity ctx, KGOURL kgoURL) {
        Intent intent = new Intent(ctx, TabLoginActivity.class);
        final String loginUrl = LoginUtils.makeLoginUrl(ctx, kgoURL);
        intent.putExtra(LoginActivity.TAG, loginUrl);
        return intent;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (findViewById(R.id.loginLoader) != null) {
            findViewById(R.id.loginLoader).setVisibility(View.VISIBLE);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(LoginActivity.TAG) && !mTabShown) {
            String urlString = bundle.getString(LoginActivity.TAG);
            KGOURL url = KGOURL.forString(urlString);
            // A URL that parses is turned into its absolute form; one that does not parse is used
            // as given.
            if (url != null) {
                urlString = url.getAbsoluteString();
            }


            Integer colorInt;
            SiteTheme siteTheme = KurogoSite.getThemeData();
            // The toolbar takes the site theme's navbar background color, or the default color
            // resource when there is no theme.
            if (siteTheme != null) {
                colorInt = siteTheme.mNavbarBackgroundColor;
            } else {
                colorInt = getResources().getColor(R.color.defaultNavbarBackgroundColor);
            }

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                                                      .setToolbarColor(colorInt)
                                                      .setShowTitle(true)
                                                      .build();

            // The fallback keeps the same URL as the tab, so both routes open the same page.
            BrowserFallback browserFallback = new BrowserFallback(urlString);

            // in case device does not support tabs
            CustomTabActivityHelper.openCustomTab(this, customTabsIntent,
                                                  Uri.parse(urlString), browserFallback);

            mTabShown = true;
        } else {
            // Also reached when the URL extra is missing. The result is always RESULT_CANCELED and
            // carries the current intent.
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound here and unbound in onStop, so the tabs service stays connected only while the
        // activity is started.
        mCustomTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mCustomTabActivityHelper.unbindCustomTabsService(this);
    }

    /**
     * Static, so it holds only the URL and not the activity; the activity to open from is passed
     * to openUri.
     */
    public static class BrowserFallback implements CustomTabActivityHelper.CustomTabFallback {
        final String mTabUrl;

        public BrowserFallback(String tabUrl) {
            mTabUrl = tabUrl;
        }

        @Override
        public final void openUri(AppCompatActivity activity) {
            DroidUtils.openURL(activity, mTabUrl);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
