/*
 * Retrofit call that fills in {orgId}: orgId 42 requests organizations/42/features and emits one
 * FeatureResponse.
 */
package com.dorralio.livesafesdk.featuretoggle

import retrofit2.http.GET
import retrofit2.http.Path
import rx.Observable

/**
 * The features enabled for an organization.
 */
interface FeatureToggleService {
    @GET("organizations/{orgId}/features")
    fun getOrganizationFeatureToggles(@Path("orgId") orgId: Int): Observable<FeatureResponse>
}
