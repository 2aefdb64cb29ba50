/*
 * Fetches the server's list of tip types through a Retrofit service built on the ZensaRix REST
 * adapter. getTipTypes only moves the call onto the IO scheduler, so callers must choose the
 * thread they observe results on.
 */
package com.dorralio.livesafesdk.base;

import android.content.Context;

import com.dorralio.livesafesdk.rest.ZensaRixRestAdapter;
import com.dorralio.livesafesdk.tip.TipType;

import java.util.List;

import retrofit2.http.GET;

import rx.Observable;
import rx.schedulers.Schedulers;

public final class TipTypeWebService {
    private final TipTypeService tipTypeService;

    public TipTypeWebService(Context context) {
        tipTypeService = new ZensaRixRestAdapter().build(context).create(TipTypeService.class);
    }

    /**
     * Every tip type the server knows, fetched on the IO scheduler.
     */
    public final Observable<List<TipType>> getTipTypes() {
        return tipTypeService.getTipTypes().subscribeOn(Schedulers.io());
    }

    interface TipTypeService {
        @GET("eventTypes")
        Observable<List<TipType>> getTipTypes();
    }
}
