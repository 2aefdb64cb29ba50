/*
 * A bottom-bar status strip that inflates its own layout and switches between two looks. In the
 * loading look the busy animation is shown, the refresh button is hidden and the updating text
 * appears. In the offline look the busy animation is hidden, the refresh button is shown and the
 * offline-content text appears. Callers set the look with setIndicatorMode and wire the refresh
 * tap through setRefreshButtonListener. The window attach and detach hooks start and stop the busy
 * animation while it is visible.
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

public class BottomBarLoader extends LinearLayout {

    private final ImageView mBusyBox;
    private final ImageView mRefreshButton;
    private final TextView mTextView;

    public enum IndicatorMode {
        Loading,
        Offline,
    }

    public BottomBarLoader(Context ctx, AttributeSet as) {
        super(ctx, as);
        // Inflating with attachToRoot true adds the layout's views as children of this view, so
        // the findViewById calls below search this strip's own subtree.
        LayoutInflater.from(ctx).inflate(R.layout.bottom_bar_loader, this, true);
        mBusyBox = (ImageView) findViewById(R.id.busyBox);
        mRefreshButton = (ImageView) findViewById(R.id.bottomBarRefreshButton);
        mTextView = (TextView) findViewById(R.id.bottomBarLoaderText);
    }

    public void setRefreshButtonListener(OnClickListener l) {
        mRefreshButton.setOnClickListener(l);
    }

    /**
     * Holds the last mode passed to setIndicatorMode, and is null until the first call.
     */
    private volatile IndicatorMode mIndicatorMode;

    public IndicatorMode getIndicatorMode() {
        return mIndicatorMode;
    }

    public void setIndicatorMode(IndicatorMode mode) {
        mIndicatorMode = mode;
        switch (mIndicatorMode) {
            case Loading:
                mBusyBox.setVisibility(View.VISIBLE);
                mRefreshButton.setVisibility(View.GONE);
                mTextView.setText(getContext().getString(R.string.common_updating));
                break;
            case Offline:
                mBusyBox.setVisibility(View.GONE);
                mRefreshButton.setVisibility(View.VISIBLE);
                mTextView.setText(getContext().getString(R.string.showing_offline_content));
                break;
        }
    }
  
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the frame animation only when the loading look is showing; the busy image's
        // drawable must be an AnimationDrawable for the cast to succeed.
        if (mBusyBox.getVisibility() == View.VISIBLE) {
            ((AnimationDrawable) mBusyBox.getDrawable()).start();
        }
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBusyBox.getVisibility() == View.VISIBLE) {
            ((AnimationDrawable) mBusyBox.getDrawable()).stop();
        }
    }
}
