package com.dorralio.livesafesdk.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.utils.AnalyticsUtils;
import com.dorralio.livesafesdk.utils.Prefs;

public abstract class ThemedActivity extends AppCompatActivity {
	protected Theme theme;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Prefs.with(this);
		// Prefs must be initialized with a context before the theme can be read.
		theme = Prefs.readTheme();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// With no SDK instance or organization, the theme title is used as is; when that is null
			// the activity's own title stays.
			String actionbarTitle = theme.title;
			ZensaRixSDK zensaRixSDK = ZensaRixSDK.getInstance();
			if (zensaRixSDK != null && zensaRixSDK.organization != null) {
				actionbarTitle = theme.title == null ? ZensaRixSDK.getInstance().organization.name : theme.title;
			}

			if (actionbarTitle != null) actionBar.setTitle(actionbarTitle);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(theme.primaryColor));

			// The title is read back and respanned so the secondary color covers its whole length.
			Spannable text = new SpannableString(actionBar.getTitle());
			text.setSpan(new ForegroundColorSpan(theme.secondaryColor), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			actionBar.setTitle(text);

			Resources res = getResources();
			// The back arrow is tinted to the secondary color so it stays visible on the
			// primary-colored bar.
			Drawable drawable = res.getDrawable(R.drawable.ls_ic_arrow_back);
			drawable.setColorFilter(theme.secondaryColor, PorterDuff.Mode.SRC_ATOP);
			getSupportActionBar().setHomeAsUpIndicator(drawable);

			// Status bar coloring exists only from Lollipop on; the translucent flag must be
			// cleared and the bar-background flag set for setStatusBarColor to apply.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

				// If the status bar differs from the primary color, it is set to a darker shade of
				// it, at 80% brightness.
				if (window.getStatusBarColor() != theme.primaryColor) {
					getWindow().setStatusBarColor(darker(theme.primaryColor, 0.8f));
				}
			}
		}

		AnalyticsUtils.trackScreen(getScreenName());
	}

	// Darkens a color by scaling its HSV value component.
	private static int darker(int color, float factor) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= factor;
		return Color.HSVToColor(hsv);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button behaves like Back, and the event is still passed to the superclass.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Test whether this activity is running as part of a build of the ZensaRix application
	 * @param c The context of the current activity
	 * @return True if this is running in a build of the ZensaRix application, or false if running in a community's ZensaRix implementation.
	 */
	public static boolean isZensaRixApp(Context c) {
		String packageName = c.getPackageName();
		return packageName.equals("com.zensarix.activities")
				|| packageName.equals("com.zensarix.application.develop")
				|| packageName.equals("com.zensarix.application.staging")
				|| packageName.equals("com.zensarix.application.qa")
				|| packageName.equals("com.zensarix.application.fed_prod")
				|| packageName.equals("com.zensarix.application.fed_stg");
	}

	/**
	 * Get a String representation of the current Activity for analytics tracking purposes.
	 * @return String of this or null if this does not need to be tracked.
	 */
	protected String getScreenName(){
		return null;
	}
}
