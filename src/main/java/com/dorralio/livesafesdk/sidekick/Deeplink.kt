/*
 * Holds the deeplink string that the sidekick deeplinks endpoint returns.
 */
package com.dorralio.livesafesdk.sidekick

internal data class Deeplink private constructor(
        val deeplink: String = ""
)
