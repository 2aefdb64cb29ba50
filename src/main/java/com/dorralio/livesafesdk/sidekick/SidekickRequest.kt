/*
 * Request body for the deeplink POST: user, optional organization, feature name and install flag.
 */
package com.dorralio.livesafesdk.sidekick

data class SidekickRequest(
        private var userId: Int,
        private var organizationId: Int?,
        private var lsfeature:String,
        private var isAppInstalled:Boolean
)
