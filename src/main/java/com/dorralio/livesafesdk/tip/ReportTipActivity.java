/*
 * Runs in one of two modes, chosen by the extra that started it: a TipType from createIntent, or
 * an emergency text from createEmergencyMessageIntent, for which a fixed emergency TipType is
 * built. onCreate fills the form, starts a FreshLocationObservable and applies the organization's
 * customization when it arrives. Media picker callbacks add to mediaList. onSubmit builds a Tip
 * from the form, the media and the latest fix, then submits it with retry. On success a dialog is
 * shown and, for an emergency, the event is recorded and active tracking starts; on failure a
 * notification is posted plus a dialog that closes the screen.
 */
package com.dorralio.livesafesdk.tip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.MediaActivity;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.emergency.TrackedEvents;
import com.dorralio.livesafesdk.location.FreshLocationObservable;
import com.dorralio.livesafesdk.organization.OrganizationCustomization;
import com.dorralio.livesafesdk.organization.OrganizationWebService;
import com.dorralio.livesafesdk.utils.AnalyticsUtils;
import com.dorralio.livesafesdk.utils.Convert;
import com.dorralio.livesafesdk.utils.Prefs;
import com.dorralio.livesafesdk.view.dialog.TipSubmitSuccessDialog;
import com.dorralio.locationtracker.LocationResultHelper;
import com.dorralio.locationtracker.LocationTracker;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Reports a tip of one type with its description, media and location, or sends an emergency
 * message, after which the location tracker follows the user actively.
 */
public final class ReportTipActivity extends MediaActivity {
    private static final String TIP_TYPE_EXTRA = "tipType";
    private static final String EMERGENCY_MESSAGE_EXTRA = "emergencyMessage";

    public static Intent createIntent(Context context, TipType tipType) {
        return new Intent(context, ReportTipActivity.class).putExtra(TIP_TYPE_EXTRA, tipType);
    }

    public static Intent createEmergencyMessageIntent(Context context, String message) {
        return new Intent(context, ReportTipActivity.class).putExtra(EMERGENCY_MESSAGE_EXTRA, message);
    }

    private EditText etDescription;
    private CheckBox cbAnonymous;
    private TextView tvTipType;
    private TipType tipType;
    private final List<Media> mediaList = new ArrayList<>();
    private FreshLocationObservable freshLocation;
    /**
     * Starts as a default, so onTipSent has a value to read even if the customization request has
     * not answered or has failed.
     */
    private OrganizationCustomization customization = new OrganizationCustomization();
    /**
     * Set once onSubmit runs, so leaving the screen afterwards no longer asks first.
     */
    private boolean submitted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ls_activity_report_tip);
        etDescription = (EditText) findViewById(R.id.etDescription);
        cbAnonymous = (CheckBox) findViewById(R.id.cbAnonymous);
        tvTipType = (TextView) findViewById(R.id.tvTipType);

        // This is null in emergency mode, where it is replaced just below.
        tipType = getIntent().getParcelableExtra(TIP_TYPE_EXTRA);
        if (isEmergencyMessage()) {
            // The emergency message is never anonymous: its sender is followed by location.
            tipType = new TipType(getResources().getInteger(R.integer.tip_type_emergency), null, null, null, null, null, true, false);
            etDescription.setText(getIntent().getStringExtra(EMERGENCY_MESSAGE_EXTRA));
        }
        tvTipType.setText(tipType.name);
        etDescription.setHint(tipType.hintText);
        setAnonymousDisabled(tipType.isAnonymousDisabled);

        // Started now, so a fix is at hand when the tip is sent.
        freshLocation = new FreshLocationObservable(this);

        // The result is delivered on the main thread because it updates views. If the request
        // fails, the default customization stays in place.
        new OrganizationWebService(this).getCustomization(ZensaRixSDK.getInstance().getOrganizationId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OrganizationCustomization>() {
                    @Override
                    public void call(OrganizationCustomization organizationCustomization) {
                        customization = organizationCustomization;
                        if (isEmergencyMessage()) {
                            tvTipType.setText(customization.getEmergencyText());
                        }
                        // Customization can only lock anonymity, never unlock it. A tip type that
                        // disables anonymity stays disabled whatever the server sends.
                        if (customization.isAnonymousDisabled) {
                            setAnonymousDisabled(true);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    private boolean isEmergencyMessage() {
        return getIntent().hasExtra(EMERGENCY_MESSAGE_EXTRA);
    }

    private void setAnonymousDisabled(boolean anonymousDisabled) {
        // When anonymity is allowed, the box is checked and editable. When it is disabled, the box
        // is unchecked and locked, so the tip is sent non-anonymous.
        cbAnonymous.setChecked(!anonymousDisabled);
        cbAnonymous.setEnabled(!anonymousDisabled);
    }

    public void onChoosePhoto(View view) {
        chooseImageFromGallery();
    }

    public void onTakePhoto(View view) {
        takePhotoWithCamera();
    }

    public void onChooseVideo(View view) {
        chooseVideoFromGallery();
    }

    public void onTakeVideo(View view) {
        takeVideoWithCamera();
    }

    public void onRecordAudio(View view) {
        recordAudio();
    }

    /**
     * Pickers may hand back a list they handed back before, grown by one; media already attached
     * are skipped.
     */
    private void attach(List<Media> media) {
        for (Media m : media) {
            // Duplicates are judged by Media's equals. A picker returning [a, b] after an earlier
            // [a] adds only b.
            if (!mediaList.contains(m)) {
                mediaList.add(m);
            }
        }
    }

    @Override
    protected void onRequestAudioSuccess(List<Media> media) {
        attach(media);
    }

    @Override
    protected void onRequestPhotoSuccess(List<Media> media) {
        attach(media);
    }

    @Override
    protected void onRequestVideoSuccess(List<Media> media) {
        attach(media);
    }

    @Override
    protected void onRequestAudioFail(String errorText) {
        Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onRequestPhotoFail(String errorText) {
        Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onRequestVideoFail(String errorText) {
        Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the tip with its media and latest fix through the retrying upload service; the
     * outcome comes back on the upload thread.
     */
    public void onSubmit(View view) {
        Tip.Builder builder = new Tip.Builder()
                .setType(tipType)
                .setDescription(etDescription.getText().toString())
                .setAnonymous(cbAnonymous.isChecked())
                .addMedia(mediaList);
        // This is the latest fix so far, or null when none has arrived yet; in that case the tip
        // is sent without a position.
        Location location = freshLocation.behaviorSubject.getValue();
        if (location != null) {
            builder.setLatLng(Convert.toLatLng(location));
        }
        // Both are set before the upload finishes. RESULT_OK therefore reaches the caller even if
        // the upload later fails, and back no longer warns.
        submitted = true;
        setResult(RESULT_OK);
        builder.tip.submitTipWithRetry(new Result<Tip>() {
            @Override
            public void call(final Tip tip) {
                // The callback runs off the main thread, so the UI work is posted back to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onTipSent(tip);
                    }
                });
            }
        }, new Result<Tip>() {
            @Override
            public void call(final Tip tip) {
                // Posted with the application context, so the notification still appears if the
                // screen has already closed.
                TipRetryBroadcastReceiver.showTipFailedNotification(getApplicationContext(), tip);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // No dialog is shown on a closing screen; in that case the notification
                        // alone reports the failure.
                        if (!isFinishing()) {
                            ReportTipDialogFactory.tipSubmitFailed(ReportTipActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                        }
                    }
                });
            }
        });
    }

    private void onTipSent(Tip tip) {
        if (isEmergencyMessage()) {
            // Tracking is started before the finishing check, so it starts even when the screen is
            // already going away.
            startEmergencyTracking(tip);
        }
        if (!isFinishing()) {
            // The organization's own message takes precedence; the default string is used only
            // when it sent none.
            String message = customization.tipSubmittedPopupMessage != null
                    ? customization.tipSubmittedPopupMessage : getString(R.string.tip_submitted);
            new TipSubmitSuccessDialog(this, getString(R.string.ok), message).show();
        }
    }

    /**
     * Tags the tracked locations with the sent event, switches the tracker to ACTIVE and posts the
     * tracking notification with its Stop action.
     */
    private void startEmergencyTracking(Tip tip) {
        Context context = getApplicationContext();
        Prefs.with(context);
        // The stored map links tip ids to their tip type value. This entry is added, and the whole
        // map is written back as JSON under the same key.
        TrackedEvents trackedEvents = TrackedEvents.fromPrefString(Prefs.read("preferencesTrackedEventIds"));
        trackedEvents.put(tip.id, tipType.value);
        Prefs.write("preferencesTrackedEventIds", new Gson().toJson(trackedEvents));

        LocationTracker locationTracker = LocationTracker.getInstance(context);
        // The active state receives the SDK's pending intent before it becomes the tracking state
        // and tracking starts.
        locationTracker.activeState.setPendingIntent(ZensaRixSDK.getInstance().getPendingIntent());
        locationTracker.trackingState = locationTracker.activeState;
        locationTracker.startTracking();

        LocationResultHelper locationResultHelper = new LocationResultHelper(context);
        // The notification is ongoing, so the user cannot swipe it away. It carries the tracker's
        // Stop action.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(com.dorralio.locationtracker.R.drawable.android_emergency_notification_icon)
                .setContentTitle(tip.description)
                .setOngoing(true)
                .addAction(LocationResultHelper.getStopAction(context));
        // A fixed id means a second emergency replaces this notification instead of adding
        // another.
        locationResultHelper.getNotificationManager().notify(600, builder.build());
    }

    /**
     * Leaving a half-written tip asks first; an abandoned tip is reported with its label.
     */
    @Override
    public void onBackPressed() {
        final String description = etDescription.getText().toString();
        // Back passes straight through after a submit, or when there is neither text nor media. A
        // change to the anonymous checkbox alone does not count as input.
        if (submitted || (description.isEmpty() && mediaList.isEmpty())) {
            super.onBackPressed();
            return;
        }
        ReportTipDialogFactory.exitWarning(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The label records whether any description was typed; the other arguments are
                // fixed here.
                AnalyticsUtils.trackEvent("ReportTip", "tipAbandon",
                        AnalyticsUtils.getTipAbandonLabel(ReportTipActivity.this, !description.isEmpty(), 0, true));
                finish();
            }
        }).show();
    }
}
