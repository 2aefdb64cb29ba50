/*
 * Compound view that shows how many photos, videos and audio files of a tip have uploaded, hiding
 * any type whose count is zero. The label text is itself the counter: each add method parses the
 * current text and writes back the sum. While attached, it listens to MediaTable upload successes;
 * for its own tip it reloads the SUCCEEDED media, redraws, and replaces tip.media. setTip must be
 * called before attaching.
 */
package com.dorralio.livesafesdk.tip;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.common.UploadStatus;
import com.dorralio.livesafesdk.view.custom.SVGTextView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public final class MediaIndicatorView extends LinearLayout {

    SVGTextView pictureIndicator;
    SVGTextView videoIndicator;
    SVGTextView audioIndicator;

    /**
     * Kept so onDetachedFromWindow can stop updates; each attach replaces it with a new
     * subscription.
     */
    private Subscription onTipUploadSuccessSubscription;

    List<Media> mediaList;
    Tip tip;

    public MediaIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ls_media_indicator, this, true);
        this.setOrientation(LinearLayout.HORIZONTAL);

        pictureIndicator = ((SVGTextView)findViewById(R.id.pictureIndicator));
        videoIndicator = ((SVGTextView)findViewById(R.id.videoIndicator));
        audioIndicator = ((SVGTextView)findViewById(R.id.audioIndicator));

        mediaList = new ArrayList<>();
    }

    public void setTip(Tip tip) {
        this.tip = tip;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        MediaTable.init(getContext());
        onTipUploadSuccessSubscription = MediaTable.getInstance().getUploadSuccessObservable().subscribe(new Action1<Media>() {
            @Override
            public void call(Media media) {
                // Events for other tips are ignored. A match reloads from the table instead of
                // adding the single item, so counts stay exact. Afterwards tip.media and this view
                // share the same list object.
                if (media.tipId == tip.id) {
                    mediaList.clear();
                    mediaList.addAll(MediaTable.getInstance().getByTipIdAndStatus(tip.id, UploadStatus.SUCCEEDED));
                    updateAll(mediaList);
                    // Reset the media on the tip
                    tip.media = mediaList;
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });

        // The initial fill happens only for a tip with a positive id; otherwise the labels keep
        // their inflated text until an event arrives.
        if (tip != null && tip.id > 0) {
            List<Media> mediaList = MediaTable.init(getContext()).getByTipIdAndStatus(tip.id, UploadStatus.SUCCEEDED);
            updateAll(mediaList);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (onTipUploadSuccessSubscription != null && !onTipUploadSuccessSubscription.isUnsubscribed()) {
            onTipUploadSuccessSubscription.unsubscribe();
        }
    }

    void addPhotos(int count) {
        updateView(pictureIndicator, getCurrentCount(pictureIndicator) + count);
    }

    void addVideos(int count) {
        updateView(videoIndicator, getCurrentCount(videoIndicator) + count);
    }

    void addAudio(int count) {
        updateView(audioIndicator, getCurrentCount(audioIndicator) + count);
    }

    /**
     * An empty label counts as 0; any other text must be a plain integer, or parseInt throws.
     */
    private static int getCurrentCount(TextView textView) {
        int currentCount;

        String s = textView.getText().toString();

        if (TextUtils.isEmpty(s)) {
            currentCount = 0;
        } else {
            currentCount = Integer.parseInt(s);
        }

        return currentCount;
    }

    private static void updateView(TextView textView, int count) {
        // A count of zero hides the view but leaves its text unchanged.
        if (count == 0) {
            textView.setVisibility(GONE);
        } else {
            textView.setVisibility(VISIBLE);
            textView.setText(Integer.toString(count));
        }
    }

    public void updateAll(List<Media> mediaList) {
        this.mediaList = mediaList;
        // An empty list is stored, but the existing counts and visibility stay as they were.
        // Example: two photos and one video first reset all three labels to "0" and hidden.
        // addPhotos then shows "1" and then "2", and addVideos shows "1", while audio stays hidden
        // at "0".
        if (!mediaList.isEmpty()) {
            // Reset all count
            audioIndicator.setText("0");
            videoIndicator.setText("0");
            pictureIndicator.setText("0");

            audioIndicator.setVisibility(GONE);
            videoIndicator.setVisibility(GONE);
            pictureIndicator.setVisibility(GONE);

            for (Media media : mediaList) {
                switch (media.mediaType) {
                    case AUDIO:
                        addAudio(1);
                        break;
                    case VIDEO:
                        addVideos(1);
                        break;
                    case PHOTO:
                        addPhotos(1);
                        break;
                    default:
                        // Do nothing
                }
            }
        }
    }

    public boolean hasMedia() {
        // Reads the counts from the labels, not from mediaList, so it reflects what is displayed.
        return getCurrentCount(audioIndicator) + getCurrentCount(pictureIndicator) + getCurrentCount(videoIndicator) > 0;
    }

    public List<Media> getMedia() {
        // Returns the list last stored, not a copy; it is an empty ArrayList until updateAll runs.
        return mediaList;
    }
}
