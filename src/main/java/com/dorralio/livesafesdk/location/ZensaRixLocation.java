package com.dorralio.livesafesdk.location;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.utils.Validate;

import java.util.Date;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public final class ZensaRixLocation {

	/**
	 * Update the ZensaRix user's location.
	 * <p/>Note: You must request sufficient location permissions in your app's AndroidManifest.xml for this data to be collected.
	 *
	 * @param latLng   The latitude/longitude to update the user's location. This must be a standard lat (-90 to 90) and lng (-180 to 180).
	 * @param onSuccess called when the update succeeds.
	 * @param onError  called when the update fails.
	 */
	public static void update(final LatLng latLng, final Result<Void> onSuccess, final Result<Throwable> onError) {
		// Validate the user and the arguments
		try {
			// Only IllegalStateException is caught; other failures from these checks propagate to
			// the caller.
			Validate.userExists();
			Validate.notNull(latLng, "latLng");
		} catch (IllegalStateException e) {
			onError.call(e);
            return;
		}

		// Validate latitude and longitude
		boolean areLatLonValid = true;
		// The bounds are inclusive, so exactly ±90 and ±180 are accepted.
		if (latLng.latitude < -90 || latLng.latitude > 90 || latLng.longitude < -180 || latLng.longitude > 180) {
			areLatLonValid = false;
		}

		if (areLatLonValid) {

			LocationWebService webService = new LocationWebService(ZensaRixSDK.getInstance().getContext());
			Validate.notNull(latLng, "latLng");
			webService.locationService.updateLocation(ZensaRixSDK.getInstance().user.id, latLng)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.map(new Func1<LocationWebService.LocationTimeStamp, Date>() {
							 @Override
							 public Date call(LocationWebService.LocationTimeStamp locationTimeStamp) {
								 // The server's timestamp is in seconds; Date needs milliseconds.
								 // A null timestamp would fail on unboxing.
								 return new Date(locationTimeStamp.timestamp * 1000);
							 }
						 }
					)
					.doOnError(new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							throwable.printStackTrace();
						}
					})
					.subscribe(new Action1<Date>() {
						@Override
						public void call(Date date) {
							// The returned date is not passed on; success only signals completion.
							onSuccess.call(null);
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							onError.call(throwable);
						}
					});
		} else {
			// Out-of-range coordinates are reported through onError with a localized message, and
			// no request is sent.
			onError.call(new Exception(ZensaRixSDK.getInstance().getContext().getString(R.string.invalid_location_error)));
		}
	}

}
