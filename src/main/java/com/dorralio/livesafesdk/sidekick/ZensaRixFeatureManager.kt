/*
 * Opens a feature of the ZensaRix app from the SDK. If the user is not registered, start opens the
 * registration screen with the requested feature. Otherwise create posts a SidekickRequest off the
 * main thread and turns the returned deeplink into a VIEW Intent. start then launches that Intent
 * if some app can handle it. Network errors, a missing user id and an unhandled intent are all
 * reported through the caller's onError.
 */
package com.dorralio.livesafesdk.sidekick

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.dorralio.analytics.PackageHelper
import com.dorralio.livesafesdk.base.ZensaRixSDK
import com.dorralio.livesafesdk.common.Result
import com.dorralio.livesafesdk.login.RegisterUserActivity
import com.dorralio.livesafesdk.utils.AnalyticsUtils

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ZensaRixFeatureManager {

    companion object {

        @JvmStatic
        fun start(feature: ZensaRixFeature,
                  onError: Result<Throwable>, context:Context) {
            // When the SDK has no instance, nothing happens and onError is not called.
            ZensaRixSDK.getInstance()?.let {
                if(!ZensaRixSDK.isUserRegistered()) {
                    // The activity is started from the SDK's stored context, not from the context
                    // argument.
                    val intent = RegisterUserActivity.createIntent(it.context!!, feature)
                    it.context!!.startActivity(intent)
                } else {
                    create(context, feature, Result<Intent> { result ->
                        if (PackageHelper.canIOpenThisIntent(context, result)) {
                            ZensaRixSDK.getInstance()!!.context!!.startActivity(result)
                        } else {
                            onError.call(IllegalStateException("Zensarix is not installed"))
                        }
                    }, Result<Throwable> { error ->
                        error.printStackTrace()
                        onError.call(error)
                    })
                }
            }
        }

        private fun create(context: Context, feature: ZensaRixFeature,
                           onSuccess: Result<Intent>,
                           onError: Result<Throwable>) {
            var pm = context.getPackageManager()
            val isZensaRixInstalled = PackageHelper.isZensaRixInstalled(pm)
            // A null SDK instance or user gives a null id, which falls through to the run block
            // below.
            val userId = ZensaRixSDK.getInstance()?.user?.id
            userId?.let {
                val service = SideKickWebService(context)
                val request = SidekickRequest(
                        userId = it, organizationId = ZensaRixSDK.getInstance()!!.organizationId,
                        lsfeature = feature.feature.toString(), isAppInstalled = isZensaRixInstalled
                )
                // The event is tracked before the request is sent, so it counts every attempt
                // whatever the outcome.
                AnalyticsUtils.trackEvent("ui", "Sidekick_createLink", feature.feature.toString())
                // The request runs on the io scheduler; map and both callbacks run on the main
                // thread.
                service.getSideKickService().submit(request)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .map { it ->
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it.deeplink))
                            // NEW_TASK lets the Intent start from the stored SDK context, which
                            // may not be an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent
                        }.subscribe({ onSuccess.call(it) }, { onError.call(it) })
            } ?: run {
                onError.call(IllegalStateException("Invalid User session"))
            }

        }
    }
}
