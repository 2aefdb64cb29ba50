/*
 * Receives batched fused location updates sent by broadcast, picks one location by accuracy, logs
 * it locally and uploads once the device reports a connection. Outside an emergency only that
 * filtered location is sent through ZensaRixLocation.update. During emergency tracking the whole
 * batch is matched with the tracked event ids stored in preferences, posted and then updated, with
 * the network work on the io scheduler. Intents with another action, or with no locations, are
 * ignored.
 */
package com.dorralio.locationtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.emergency.TrackedEvents;
import com.dorralio.locationlogger.data.LocationLogger;
import com.dorralio.livesafesdk.location.ZensaRixLocation;
import com.dorralio.livesafesdk.location.LocationWebService;
import com.dorralio.livesafesdk.location.EventLocationFunc;
import com.dorralio.livesafesdk.location.PostEventLocationsFunc;
import com.dorralio.livesafesdk.location.UpdateEventLocationsFunc;
import com.dorralio.livesafesdk.rest.ConnectionObservable;
import com.dorralio.livesafesdk.utils.AnalyticsUtils;
import com.dorralio.livesafesdk.utils.Convert;
import com.dorralio.livesafesdk.utils.Prefs;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Limit passed to LocationHelper's accuracy filter when it picks one location from a batch.
	 */
	public static final Long MAX_DISTANCE_FILTER = 250L;

	/**
	 * The platform creates manifest-declared receivers through a public no-argument constructor.
	 */
	public LocationUpdatesBroadcastReceiver() {
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Must match the action on the PendingIntent that the tracker states register, which
			// LocationTrackerStopReceiver also builds; broadcasts with any other action do
			// nothing.
			if ("com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES".equals(action)) {
				// extractResult returns null when the intent carries no location result.
				final LocationResult result = LocationResult.extractResult(intent);
				if (result != null && result.getLocations().size() > 0) {
					final Location location = LocationHelper.Companion.filterLocationsByAccuracy(MAX_DISTANCE_FILTER, result.getLocations());
					// Overwrites the provider so that logged entries show they came from this
					// receiver.
					location.setProvider("LocationUpdatesBroadcastReceiver");
					LocationLogger.getInstance(context).log(location);
					if (!ZensaRixSDK.getInstance().isEmergencyTracking()) {
						// Not in an emergency: send only the filtered location once connected.
						ConnectionObservable.check(context)
								.filter(new Func1<Boolean, Boolean>() {
									@Override
									public Boolean call(Boolean connected) {
										// False values are dropped, so each true value emitted
										// triggers one upload.
										return connected;
									}
								})
								.subscribe(new Action1<Boolean>() {
									@Override
									public void call(Boolean connected) {

										// Success needs no action; failures are printed and
										// reported as non-fatal analytics events.
										ZensaRixLocation.update(
												Convert.toLatLng(location),
												new Result<Void>() {
													@Override
													public void call(Void aVoid) {
													}},
												new Result<Throwable>() {
													@Override
													public void call(Throwable throwable) {
														throwable.printStackTrace();
														AnalyticsUtils.trackEvent("non-fatal", "locationUpdateFailure", throwable.getMessage());
													}
												}
										);
									}
								});
					} else {
						// In an emergency: send the whole batch of locations once connected.
						ConnectionObservable.check(context)
								.filter(new Func1<Boolean, Boolean>() {
									@Override
									public Boolean call(Boolean connected) {
										return connected;
									}
								})
								.subscribe(new Action1<Boolean>() {
									@Override
									public void call(Boolean connected) {
										// Uses the whole unfiltered batch, not the single
										// accuracy-filtered location that the other branch sends.
										List<Location> locations = result.getLocations();
										LocationWebService service = new LocationWebService(context);
										Prefs.with(service.context);
										TrackedEvents emergenciesInPrefs = TrackedEvents
												.fromPrefString(Prefs.read("preferencesTrackedEventIds"));
										// Each location is paired with the stored events, and the
										// results are gathered into one list so that a single post
										// covers the batch. UpdateEventLocationsFunc then chains
										// the follow-up call.
										Observable.from(locations)
												.map(new EventLocationFunc(service, emergenciesInPrefs))
												.toList()
												.map(new PostEventLocationsFunc(service))
												.flatMap(new UpdateEventLocationsFunc(service))
												.observeOn(AndroidSchedulers.mainThread())
												.subscribeOn(Schedulers.io())
												.subscribe(new Action1<Object>() {
													@Override
													public void call(Object batchUpdate) {

													}
												}, new Action1<Throwable>() {
													@Override
													public void call(Throwable throwable) {
														throwable.printStackTrace();
													}
												});
									}
								});
					}
				}
			}
		}
	}
}
