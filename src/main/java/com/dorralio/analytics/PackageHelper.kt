/*
 * Holds static helpers for reading the production flag from SDK auth, checking whether the
 * stage-specific ZensaRix app is installed, and checking whether an intent resolves to an
 * activity. packageName is assigned elsewhere and read by GaTrackingModel.
 */
package com.dorralio.analytics

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.dorralio.livesafesdk.base.ZensaRixSDK
import com.dorralio.livesafesdk.utils.Configs

class PackageHelper {

  companion object {
    // static fields
    var packageName: String? = null

    fun isProductionApp() : Boolean {
      // With no SDK instance or no auth, this counts as non-production.
      return ZensaRixSDK.getInstance()?.sdkAuth?.isProduction ?: false
    }

    /**
     * getApplicationInfo throws NameNotFoundException for an absent package, so reaching the
     * return means the package exists.
     */
    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
      try {
        packageManager.getApplicationInfo(packageName, 0).enabled
        return true
      } catch (e: PackageManager.NameNotFoundException) {
        return false
      }
    }

    /**
     * An unknown build type gives false without querying the package manager.
     */
    fun isZensaRixInstalled(packageManager: PackageManager): Boolean {
      val stage: String = Configs.buildType
      return when (stage) {
        "production" -> isPackageInstalled("com.zensarix.activites", packageManager)
        "staging" -> isPackageInstalled("com.zensarix.application.staging", packageManager)
        "develop" -> isPackageInstalled("com.zensarix.application.develop", packageManager)
        else -> false
      }
    }

    fun canIOpenThisIntent(context: Context, intent: Intent) : Boolean {
      return intent.resolveActivity(context.packageManager) != null
    }
  }

}
