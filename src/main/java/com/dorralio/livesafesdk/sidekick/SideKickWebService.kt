/*
 * Builds a Retrofit client for the sidekick deeplinks endpoint from the given Context and exposes
 * it inside the package, where submit POSTs a SidekickRequest and yields a Single of Deeplink.
 */
package com.dorralio.livesafesdk.sidekick

import android.content.Context

import com.dorralio.livesafesdk.rest.ZensaRixRestAdapter

import retrofit2.http.Body
import retrofit2.http.POST

import rx.Single

class SideKickWebService {

    private val context: Context
    private val sideKickService: SideKickService

    constructor(context: Context) {
        this.context = context
        // Each SideKickWebService instance builds its own client, and create makes a new instance
        // per call.
        sideKickService = ZensaRixRestAdapter().build(this.context).create(SideKickService::class.java)
    }


    internal interface SideKickService {
        @POST("sidekick/deeplinks")
        fun submit(@Body sidekickRequest: SidekickRequest): Single<Deeplink>
    }

    internal fun getSideKickService() = sideKickService
}
