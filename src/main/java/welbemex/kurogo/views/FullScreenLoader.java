/*
 * A full-screen loading panel that inflates its layout, applies the site theme's background and
 * text colors when theme data is available, and starts or stops the busy animation whenever its
 * visibility changes.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welbemex.kurogo.R;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteTheme;

public class FullScreenLoader extends LinearLayout {

    /**
     * Visible to subclasses; its drawable must be an AnimationDrawable for the casts in
     * setVisibility.
     */
    protected final ImageView        mBusyBox;

    public FullScreenLoader(Context ctx, AttributeSet as) {
        super(ctx, as);
        LayoutInflater.from(ctx).inflate(R.layout.full_screen_loader, this, true);
        SiteTheme theme = KurogoSite.getThemeData();
        // With no theme data, the colors from the layout are kept.
        if (theme != null) {
            findViewById(R.id.fullScreenLoadingContainer).setBackgroundColor(theme.mFullscreenLoaderBackgroundColor);
            ((TextView)findViewById(R.id.splashTextView)).setTextColor(theme.mFullscreenLoaderForegroundColor);
        }
        mBusyBox = (ImageView) findViewById(R.id.splashBusyBox);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only VISIBLE starts the animation; INVISIBLE and GONE both stop it.
        if (visibility == View.VISIBLE) {
            ((AnimationDrawable) mBusyBox.getDrawable()).start(); 
        } else {
            ((AnimationDrawable) mBusyBox.getDrawable()).stop();
        }
    }

}
