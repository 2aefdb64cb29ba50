/*
 * Activity variant for plugin screens. Menu taps and searches go through ActivityPlugin instead of
 * the inherited handling, the back button cancels, and showMenu shows or hides the action bar and
 * the navigation drawer.
 */
package welbemex.kurogo.activity;

import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;

import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.site.KurogoSite;

public class PluginActivity extends MenuActivity {

    @Override
    public void onBackPressed() {
        // Back always finishes with RESULT_CANCELED instead of the default back handling.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void menuClick(View view) {
        ActivityPlugin.menuClick(PluginActivity.this, super.getMenuTag(view));
    }

    @Override
    public void runSearch(KGOURL URL) {
        ActivityPlugin.returnToApp(PluginActivity.this, URL);
    }

    /**
     * Show or hide the menu.
     *
     * @param show true to show the menu, false to hide it.
     */
    public void showMenu(boolean show) {
        // Missing menu data is only logged and sets mRunHideShow. The show or hide below is still
        // applied.
        if (KurogoSite.getNavigationMenuData() == null || KurogoSite.getUserMenuData() == null) {
            Log.e(TAG, "menu data is not ready");
            mRunHideShow = true;
        }
        if (show) {
            if (getSupportActionBar() != null)
                getSupportActionBar().show();
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
        } else {
            // On hide, the options menu is refreshed first. The drawer is then locked closed and
            // the action bar hidden.
            supportInvalidateOptionsMenu(); // Forces onPrepareOptionsMenu()
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
        }
    }

}
