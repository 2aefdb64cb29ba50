/*
 * Shows one broadcast and lets the user answer it with OK or Help. onCreate fetches the broadcast
 * using the event id from the launching intent, then fills in the org name, logo, message and
 * time. If the broadcast has no check-in yet, it sets the title, starts a last-known-location
 * lookup into the shared checkInBuilder and enables both buttons; otherwise it shows the earlier
 * answer. The button handlers call sendResponse, which posts the builder's response and on success
 * switches the ViewAnimator to the confirmation child. The broadcast field must be set by the
 * fetch before a response is sent, because sendResponse reads its eventId.
 */
package com.dorralio.livesafesdk.broadcast;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.base.Organization;
import com.dorralio.livesafesdk.common.ThemedActivity;
import com.dorralio.livesafesdk.location.LatLng;
import com.dorralio.livesafesdk.location.LocationObservable;
import com.dorralio.livesafesdk.organization.OrganizationWebService;
import com.dorralio.livesafesdk.rest.helpers.RetryRequestHandler;
import com.dorralio.livesafesdk.utils.Convert;
import com.dorralio.livesafesdk.utils.DateUtils;
import com.dorralio.livesafesdk.utils.Validate;

import java.util.Date;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class BroadcastCheckInActivity extends ThemedActivity {

    protected ViewAnimator vaResponse;
    protected ImageView ivResponseIcon;
    protected TextView tvCheckInResponse;
    protected TextView tvCheckInResponseTime;
    protected TextView tvOrgName;
    protected ImageView ivOrgIcon;

    /**
     * One response object is shared: the location callback fills latLng, and sendResponse later
     * sets the status and posts it.
     */
    CheckInResponse.Builder checkInBuilder;
    Broadcast broadcast;

    /**
     * Pass the result to startActivity; onCreate reads the id back and uses -1 when the extra is
     * absent.
     */
    public static Intent createIntent(Context context, int broadcastId) {
        Validate.notNull(context, "context");

        Intent intent = new Intent(context, BroadcastCheckInActivity.class);
        intent.putExtra("broadcastEventId", broadcastId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ls_activity_check_in);

        checkInBuilder = new CheckInResponse.Builder();

        vaResponse = (ViewAnimator) findViewById(R.id.vaResponse);
        ivResponseIcon = (ImageView) findViewById(R.id.ivResponseIcon);
        tvCheckInResponse = (TextView) findViewById(R.id.tvCheckInResponse);
        tvCheckInResponseTime = (TextView) findViewById(R.id.tvCheckInResponseTime);
        tvOrgName = (TextView) findViewById(R.id.tvOrgName);
        ivOrgIcon = (ImageView) findViewById(R.id.ivOrgIcon);

        // The fade animations make the switch to the confirmation child a cross-fade.
        vaResponse.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        vaResponse.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

        // Needs a logged-in user, since ZensaRixSDK.getInstance().user.id is read directly.
        new RetryRequestHandler(this).make(new BroadcastWebService(this).getBroadcast(ZensaRixSDK.getInstance().user.id, getIntent().getIntExtra("broadcastEventId", -1)), new Action1<Broadcast>() {

            @Override
            public void call(final Broadcast broadcast) {

                // Kept for sendResponse, which needs this event id.
                BroadcastCheckInActivity.this.broadcast = broadcast;

                // Runs independently of the rest of this callback; if it fails, the org name text
                // is left unchanged and only a stack trace is printed.
                new OrganizationWebService(BroadcastCheckInActivity.this).getOrganizationCustomization(broadcast.orgId).subscribe(new Action1<Organization>() {
                    @Override
                    public void call(Organization organization) {
                        tvOrgName.setText(organization.name);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

                RequestManager requestManager = Glide.with(BroadcastCheckInActivity.this);
                // The URL is the base URL string resource, then "ls", the org id and the suffix;
                // for org 42 it ends in ls42_small_logo_40x40.png.
                requestManager
                        .load(String.format("%sls%s_small_logo_40x40.png", getString(R.string.s3_base_url), broadcast.orgId))
                        .apply(new RequestOptions().fitCenter())
                        .into(ivOrgIcon);

                // No earlier response means the user can still answer, so only this branch enables
                // the buttons.
                if (broadcast.checkInResponse == null) {
                    // A null type or any value other than 1005 gets the normal title.
                    boolean isDrill = broadcast.type != null && broadcast.type.value == 1005;
                    if (isDrill) {
                        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.check_in_title_drill));
                    } else {
                        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.check_in_title));
                    }

                    // Fetched on the io scheduler and stored on the main thread; if a button is
                    // pressed before this arrives, or the lookup fails, the response is posted
                    // with no location.
                    LocationObservable.lastKnown(BroadcastCheckInActivity.this)
                            .map(new Func1<Location, LatLng>() {
                                @Override
                                public LatLng call(Location location) {
                                    return Convert.toLatLng(location);
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<LatLng>() {
                                @Override
                                public void call(LatLng latLng) {
                                    checkInBuilder.checkInResponse.latLng = latLng;
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            });

                    findViewById(R.id.bOk).setEnabled(true);
                    findViewById(R.id.bHelp).setEnabled(true);
                } else {
                    CheckInResponse checkInResponse = broadcast.checkInResponse;
                    // Only HELP shows the help confirmation; any other code, including null, shows
                    // the OK confirmation.
                    if (checkInResponse.responseCode == CheckInResponse.StatusCode.HELP) {
                        showHelpSent(checkInResponse.getDateCreated());
                    } else {
                        showOkSent(checkInResponse.getDateCreated());
                    }
                }

                ((TextView) findViewById(R.id.tvMessage)).setText(broadcast.details);
                ((TextView) findViewById(R.id.tvTimeReceived)).setText(DateUtils.dateToString(broadcast.getDateCreated(), "MMM dd, yyyy, hh:mm a"));
            }

        }, getString(R.string.error_contacting_server_message));

    }

    /**
     * Writes the status into the shared builder, so a failed send followed by another tap reuses
     * the same object with the new status. On success the confirmation shows the device's current
     * time rather than a server time; on failure a toast appears.
     */
    private void sendResponse(final CheckInResponse.StatusCode statusCode) {
        checkInBuilder.checkInResponse.statusCode = statusCode;
        CheckInResponse checkInResponse = checkInBuilder.checkInResponse;

        new BroadcastWebService(this).broadcastService
                .putCheckInResponse(ZensaRixSDK.getInstance().user.id, broadcast.eventId, checkInResponse)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Broadcast>() {
                    @Override
                    public void call(Broadcast broadcast) {
                        if (statusCode == CheckInResponse.StatusCode.HELP) {
                            showHelpSent(new Date());
                        } else {
                            showOkSent(new Date());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        Toast.makeText(BroadcastCheckInActivity.this, getString(R.string.error_contacting_server_message), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The colored span starts right after the you_responded text, so it covers the separating
     * space and the OK word: if that text is 12 characters long, indices 12 to the end are blue.
     */
    protected final void showOkSent(Date dateCreated) {
        ivResponseIcon.setColorFilter(getResources().getColor(R.color.dark_blue));
        ivResponseIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ls_blue_check));
        Spannable textSpan = new SpannableString(String.format("%s %s", getString(R.string.you_responded), getString(R.string.respond_ok)));
        textSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_blue)), getString(R.string.you_responded).length(), textSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvCheckInResponse.setText(textSpan);
        // Shows the confirmation view, whichever child is current.
        vaResponse.setDisplayedChild(1);
        tvCheckInResponseTime.setText(DateUtils.dateToString(dateCreated, "MM/dd/yyyy hh:mm aa"));
    }

    /**
     * Same steps as showOkSent, with the help icon and red in place of the check icon and blue.
     */
    protected final void showHelpSent(java.util.Date dateCreated) {
        ivResponseIcon.setColorFilter(getResources().getColor(R.color.ls_red));
        ivResponseIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ls_help_confirmation));
        Spannable textSpan = new SpannableString(String.format("%s %s", getString(R.string.you_responded), getString(R.string.respond_help)));
        textSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ls_red)), getString(R.string.you_responded).length(), textSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvCheckInResponse.setText(textSpan);
        vaResponse.setDisplayedChild(1);
        tvCheckInResponseTime.setText(DateUtils.dateToString(dateCreated, "MM/dd/yyyy hh:mm aa"));
    }

    /**
     * Check in response click.
     */
    public void onOkClick(final View view) {
        // Only an IllegalArgumentException thrown synchronously is caught here; network errors
        // reach the error callback inside sendResponse.
        try {
            sendResponse(CheckInResponse.StatusCode.OK);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get help click.
     */
    public void onHelpClick(final View view) {
        try {
            sendResponse(CheckInResponse.StatusCode.HELP);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Emergency click.
     */
    public void onEmergencyClick(final View v) {
    }

    @Override
    public final String getScreenName() {
        return "Broadcast";
    }

}
