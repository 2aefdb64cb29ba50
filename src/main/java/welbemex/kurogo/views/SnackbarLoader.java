package welbemex.kurogo.views;

import android.graphics.drawable.AnimationDrawable;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import welbemex.kurogo.R;

/** Snackbars act like temporary popups that can be easily dismissed by calling dismiss. */
public class SnackbarLoader extends BaseTransientBottomBar<SnackbarLoader> {
    public static final String TAG = "SnackbarLoader";

    /**
     * Private so that instances are only built through make, which wires the content callback.
     */
    private SnackbarLoader(ViewGroup parent, View content, ContentViewCallback contentViewCallback) {
        super(parent, content, contentViewCallback);
    }


    /**
     * Like {@link android.widget.Toast#makeText}, this method creates a {@link SnackbarLoader} that shows
     * a busy indicator. You can specify a duration of {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}.
     */
    public static SnackbarLoader make(ViewGroup parent, int duration) {

        // Inflate our custom view
        final View snackbarView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.snackbar_loader, parent, false);

        // Create the SnackbarLoader
        final SnackbarLoader snackbar = new SnackbarLoader(
                parent, snackbarView, new ContentViewCallback(snackbarView));

        // Set the duration
        snackbar.setDuration(duration);

        return snackbar;
    }

    /**
     * Runs the busy box animation only while the snackbar content is animating in or shown, and
     * scales the content vertically.
     */
    static class ContentViewCallback implements BaseTransientBottomBar.ContentViewCallback {
        private final View mContent;

        private final AnimationDrawable mBusyBox;

        public ContentViewCallback(View content) {
            mContent = content;
            ImageView busyBox = (ImageView) content.findViewById(R.id.snack_busyBox);
            // The drawable is cast once here, so the layout's busy box must hold an
            // AnimationDrawable.
            mBusyBox = (AnimationDrawable) (busyBox).getDrawable();
        }

        @Override
        public final void animateContentIn(int delay, int duration) {
            // Starting before the scale animation keeps the spinner running as soon as the content
            // appears.
            mBusyBox.start();
            ViewCompat.setScaleY(mContent, 0f);
            // Grows from zero height over 180 ms after a 70 ms delay.
            ViewCompat.animate(mContent)
                    .scaleY(1f).setDuration(180)
                    .setStartDelay(70);
        }

        @Override
        public final void animateContentOut(int delay, int duration) {
            ViewCompat.setScaleY(mContent, 1f);
            // Shrinks to zero height over 180 ms with no delay; the spinner is stopped right away
            // rather than when the shrink ends.
            ViewCompat.animate(mContent)
                    .scaleY(0f).setDuration(180)
                    .setStartDelay(0);
            mBusyBox.stop();
        }
    }

}
