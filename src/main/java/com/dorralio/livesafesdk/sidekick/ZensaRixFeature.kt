/*
 * Serializable wrapper of a Feature; the default organizationId needs an initialized ZensaRixSDK
 * instance.
 */
package com.dorralio.livesafesdk.sidekick

import com.dorralio.livesafesdk.base.ZensaRixSDK

import java.io.Serializable

class ZensaRixFeature(
        val feature: Feature,
        organizationId: Int = ZensaRixSDK.getInstance()!!.organizationId
):Serializable
