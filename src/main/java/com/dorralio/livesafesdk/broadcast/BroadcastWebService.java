/*
 * Wraps the Retrofit interface for the broadcast endpoints, built through ZensaRixRestAdapter for
 * the given context. getBroadcast adds the io and main-thread schedulers, while the check-in call
 * is reached through the broadcastService field, so its caller sets the schedulers itself.
 */
package com.dorralio.livesafesdk.broadcast;

import android.content.Context;

import com.dorralio.livesafesdk.rest.ZensaRixRestAdapter;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

final class BroadcastWebService {

    /**
     * Package-visible, so callers can use the endpoints directly without the scheduler wrapping.
     */
    final BroadcastService broadcastService;

    BroadcastWebService(Context context) {
        this.broadcastService = new ZensaRixRestAdapter().build(context).create(BroadcastService.class);
    }

    interface BroadcastService {

        /**
         * Get a Broadcast
         */
        @GET("users/{userId}/events/{eventId}/broadcast")
        Observable<Broadcast> getBroadcast(@Path("userId") int userId, @Path("eventId") int eventId);

        /**
         * Send check in response
         */
        @POST("users/{userId}/events/{eventId}/broadcast/checkin")
        Observable<Broadcast> putCheckInResponse(@Path("userId") int userId, @Path("eventId") int eventId, @Body CheckInResponse checkInResponse);

    }

    /**
     * The request runs on the io scheduler and results arrive on the Android main thread, so
     * subscribers can update views.
     */
    final Observable<Broadcast> getBroadcast(int userId, int eventId) {
        return this.broadcastService
                .getBroadcast(userId, eventId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
