/*
 * Takes a snapshot of user, organization and app identifiers from the ZensaRixSDK singleton when
 * the no-argument constructor runs. If SDK state is missing, the user id becomes 0 and the bundle
 * id an empty string, while the organization fields stay null.
 */
package com.dorralio.analytics

import com.dorralio.livesafesdk.base.ZensaRixSDK

data class GaTrackingModel private constructor(
    val userId: Int,
    val cartelName: String?,
    val cartelId: Int?,
    val leafName: String?,
    val leafId: Int?,
    val bundleId: String,
    val versionNumber: String,
    val gaTrackingId: String) {
  constructor() :this(
      ZensaRixSDK.getInstance()?.user?.id ?: 0,
      ZensaRixSDK.getInstance()?.organization?.cartel?.name,
      ZensaRixSDK.getInstance()?.organization?.cartel?.id,
      ZensaRixSDK.getInstance()?.organization?.name,
      ZensaRixSDK.getInstance()?.organizationId,
      PackageHelper.packageName ?: "",
      "5.0.0",
      GaAnalyticsWrapper.googleAnalyticsTrackingId())
}
