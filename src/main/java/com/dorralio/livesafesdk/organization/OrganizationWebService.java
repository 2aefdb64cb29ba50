/*
 * Builds one Retrofit service whose Gson uses custom deserializers for Organization and TipType.
 * It exposes two reads of the same organizations/{orgId} endpoint that differ only in the decoded
 * type. Each returned Observable subscribes on the io scheduler, so the request runs off the
 * caller's thread, and the caller chooses where to observe.
 */
package com.dorralio.livesafesdk.organization;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorralio.livesafesdk.base.Organization;
import com.dorralio.livesafesdk.base.OrganizationDeSerializer;
import com.dorralio.livesafesdk.rest.ZensaRixRestAdapter;
import com.dorralio.livesafesdk.rest.converters.TipTypeDeserializer;
import com.dorralio.livesafesdk.tip.TipType;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;
import rx.schedulers.Schedulers;

public final class OrganizationWebService {
    private final OrganizationService organizationService;

    /**
     * @param context the context to use
     */
    public OrganizationWebService(Context context) {
        // Only Organization and TipType get custom adapters; OrganizationCustomization is filled
        // field by field from its SerializedName keys.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Organization.class, new OrganizationDeSerializer())
                .registerTypeAdapter(TipType.class, new TipTypeDeserializer())
                .create();

        ZensaRixRestAdapter adapter = new ZensaRixRestAdapter(GsonConverterFactory.create(gson));
        // The service is created once per instance and shared by both getters.
        organizationService = adapter.build(context).create(OrganizationService.class);
    }

    public final Observable<Organization> getOrganizationCustomization(int organizationId) {
        return organizationService.getOrganizationCustomization(organizationId).subscribeOn(Schedulers.io());
    }

    /**
     * The organization's texts and anonymity setting, read from the same organization answer.
     */
    public final Observable<OrganizationCustomization> getCustomization(int organizationId) {
        return organizationService.getCustomization(organizationId).subscribeOn(Schedulers.io());
    }

    interface OrganizationService {
        /**
         * Both endpoints hit the same path, so one server answer can be decoded either as a full
         * Organization or as an OrganizationCustomization.
         */
        @GET("organizations/{orgId}")
        Observable<Organization> getOrganizationCustomization(@Path("orgId") int orgId);

        @GET("organizations/{orgId}")
        Observable<OrganizationCustomization> getCustomization(@Path("orgId") int orgId);
    }
}
