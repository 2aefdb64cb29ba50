/*
 * An image view that loads the busybox frame animation as its picture and ties it to visibility:
 * becoming visible starts the animation, and going invisible or gone stops it, so callers only
 * toggle visibility.
 */
package welbemex.kurogo.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import welbemex.kurogo.R;

public class BusyBox extends AppCompatImageView {

    public BusyBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.busybox);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            ((AnimationDrawable) getDrawable()).start(); 
        } else {
            ((AnimationDrawable) getDrawable()).stop();
        }
    }

}
