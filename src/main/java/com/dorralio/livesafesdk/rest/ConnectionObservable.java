/*
 * Reads the device's connectivity once and returns it in a BehaviorSubject that already holds that
 * one Boolean, so any subscriber gets the value straight away. The check runs synchronously in the
 * private constructor, and check is the only way to create an instance. Later network changes are
 * never pushed; call check again for a fresh value.
 */
package com.dorralio.livesafesdk.rest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public final class ConnectionObservable {

    private Context context;
    private final BehaviorSubject<Boolean> behaviorSubject;

    public static BehaviorSubject<Boolean> check(Context context) {
        return new ConnectionObservable(context).behaviorSubject;
    }

    private ConnectionObservable(Context context) {
        this.context = context;
        this.behaviorSubject = BehaviorSubject.create();
        this.behaviorSubject.subscribeOn(Schedulers.io());
        boolean connected;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a null active network both count as offline.
        if (connectivityManager == null) {
            connected = false;
        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            connected = activeNetwork != null && activeNetwork.isConnected();
        }

        this.behaviorSubject.onNext(connected);
    }
}
