/*
 * Fills a vertical details panel for one Tip shown in the chat list. The constructor inflates the
 * layout into this LinearLayout, onFinishInflate binds the child views, and setTip must come after
 * both. setTip writes the id, type and creation time into text views whose layout text serves as
 * the format pattern. It prepares the tip's media items before handing them to the indicator. It
 * then shows the location as a reverse-geocoded one-line address, falling back to raw coordinates
 * on error, or a no-location string when the tip has none.
 */
package com.dorralio.livesafesdk.chat;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.location.ReverseGeocodeObservable;
import com.dorralio.livesafesdk.tip.Media;
import com.dorralio.livesafesdk.tip.MediaIndicatorView;
import com.dorralio.livesafesdk.tip.MediaPreviewActivity;
import com.dorralio.livesafesdk.tip.Tip;
import com.dorralio.livesafesdk.utils.Convert;
import com.dorralio.livesafesdk.utils.DateUtils;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Displays a Tip and its fields that are shown in the chat view.
 */
public final class ChatTipDetailsView extends LinearLayout {
    /**
     * Constructor
     *
     * @param context context
     * @param attrs   attributes
     */
    public ChatTipDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //inflate the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated children to this view, so findViewById in
        // onFinishInflate can reach them.
        inflater.inflate(R.layout.ls_chat_details_view, this, true);

        setOrientation(VERTICAL);
    }

    //bound views
    private TextView tvTipId;
    private TextView tvType;
    private TextView tvTime;
    private TextView tvDetails;
    private TextView tvLocation;

    MediaIndicatorView mediaIndicatorView;

    @Override
    protected final void onFinishInflate() {
        // The fields are bound only when this view is itself inflated from a layout; setTip
        // dereferences them without checks.
        super.onFinishInflate();

        //bind views
        tvTipId = (TextView) findViewById(R.id.tvTipId);
        tvType = (TextView) findViewById(R.id.tvType);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvDetails = (TextView) findViewById(R.id.tvDetails);
        mediaIndicatorView = (MediaIndicatorView) findViewById(R.id.mediaIndicatorView);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
    }

    /**
     * Initializes this view to display a Tip and its properties.
     *
     * @param tip the Tip to display
     */
    final void setTip(final Tip tip) {
        // A null tip leaves every view with its layout text. Each view's current text is the
        // format pattern, so the first call consumes its placeholders.
        if (tip == null) {
            return;
        }

        //tip id
        tvTipId.setText(String.format(tvTipId.getText().toString(), tip.id));

        //tip type
        tvType.setText(String.format(tvType.getText().toString(), tip.type.name));

        //time
        tvTime.setText(String.format(
                tvTime.getText().toString(),
                DateUtils.dateToString(
                        tip.getDateCreated(),
                        "yyyy-MM-dd hh:mm a"
                )
        ));

        //tip details
        String details = getContext().getString(R.string.chat_details_details) + tip.description;
        // Plain string concatenation turns a null description into the text "null" after the
        // label.
        tvDetails.setText(details);

        //media indicator
        mediaIndicatorView.setTip(tip);
        // From and doOnNext run on the subscribing thread, so each item is stamped and retyped
        // before toList emits once.
        Observable
                .from(tip.media)
                //assign the tip's id to each media item

                .doOnNext(new Action1<Media>() {
                    @Override
                    public void call(Media media) {
                        // Each media item is changed in place, so the objects in tip.media carry
                        // the tip id afterwards.
                        media.tipId = tip.id;
                    }
                })

                //update media types
                .doOnNext(new Action1<Media>() {
                    @Override
                    public void call(Media media) {
                        media.updateMediaType();
                    }
                })
                .toList()

                //set images
                .subscribe(new Action1<List<Media>>() {
                    @Override
                    public void call(final List<Media> mediaList) {
                        // tip.media holds the same objects that were just updated, so the
                        // indicator sees their new types and ids.
                        mediaIndicatorView.updateAll(tip.media);

                        //click listener: show preview view
                        mediaIndicatorView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The preview reads tip.media when clicked and hides the delete
                                // option.
                                Intent startIntent = MediaPreviewActivity.createIntent(getContext(), tip.media, false /*showDelete*/);
                                getContext().startActivity(startIntent);
                            }
                        });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On error the indicator keeps the state set by setTip and gets no click
                        // listener.
                        throwable.printStackTrace();
                    }
                });

        //notify user of the current location as an address, if we have it
        if (tip.latLng != null) {
            //reverse geocode the latlng
            final String locationFormat = getContext().getString(R.string.chat_details_location);
            // Both strings are built up front so the fallback handler only needs to format. For
            // example, latitude and longitude fill the chat_details_latlng pattern in that order.
            final String latLngString = String.format(getContext().getString(R.string.chat_details_latlng), tip.latLng.latitude, tip.latLng.longitude);
            ReverseGeocodeObservable.create(getContext(), tip.latLng)
                    .map(new Func1<Address, String>() {
                        @Override
                        public String call(Address address) {
                            return Convert.toOneLine(address);
                        }
                    })
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // This only logs; the error still reaches the second subscribe
                            // handler, which shows the coordinates.
                            throwable.printStackTrace();
                        }
                    })
                    //show address
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String address) {
                            // The one-line address fills the same location pattern as the
                            // coordinate fallback.
                            tvLocation.setText(String.format(locationFormat, address));
                        }
                    }, new Action1<Throwable>() {
                        //fallback: show latLng
                        @Override
                        public void call(Throwable throwable) {
                            tvLocation.setText(String.format(locationFormat, latLngString));
                        }
                    });
        } else {
            // Without coordinates no geocoding runs and a fixed string is shown.
            tvLocation.setText(getContext().getString(R.string.chat_details_view_no_location));
        }
    }
}
