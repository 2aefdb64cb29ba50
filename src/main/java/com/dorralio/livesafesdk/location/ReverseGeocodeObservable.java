/*
 * Turns a latitude and longitude into a single Address with the platform Geocoder, as an
 * Observable that runs the lookup on the io scheduler and delivers on the main thread. Each
 * subscription runs a new lookup.
 */
package com.dorralio.livesafesdk.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.dorralio.livesafesdk.utils.Validate;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class ReverseGeocodeObservable implements Observable.OnSubscribe<Address> {

	private WeakReference<Context> contextWeakReference;
	private LatLng latLng;

	public static Observable<Address> create(Context context, LatLng latLng) {
		return Observable.create(new ReverseGeocodeObservable(context, latLng))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
	}

	private ReverseGeocodeObservable(Context context, LatLng latLng) {
		Validate.notNull(context, "context");
		Validate.notNull(latLng, "latLng");

		// Only the application context is held, and weakly, so the observable does not keep an
		// activity alive.
		contextWeakReference = new WeakReference<>(context.getApplicationContext());
		this.latLng = latLng;
	}


	@Override
	public void call(Subscriber<? super Address> subscriber) {
		List<Address> addresses = null;
		try {
			// Asks for at most one result, in the device's default locale.
			addresses = new Geocoder(contextWeakReference.get(), Locale.getDefault()).getFromLocation(
					latLng.latitude,
					latLng.longitude,
					1);
		} catch (Exception e) {
			// The stream ends with the geocoder's error.
			subscriber.onError(e);
			return;
		}

		// A null or empty result ends the stream with an error instead of completing empty, so a
		// subscriber gets either exactly one address or an error.
		if (addresses != null && addresses.size() > 0) {
			subscriber.onNext(addresses.get(0));
			subscriber.onCompleted();
		} else {
			subscriber.onError(new Exception("could not find an address"));
		}
	}
}
