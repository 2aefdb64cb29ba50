/*
 * Sends analytics events and screen views as Google Analytics Measurement Protocol hits. Each
 * report builds a fresh parameter map from a GaTrackingModel snapshot of the current user,
 * organization and app, then adds the hit type and its own fields. When shouldLogAnalytics allows
 * it, the map goes to the service on the IO scheduler. Both report methods are final, so
 * subclasses cannot change the hit layout.
 */
package com.dorralio.analytics

import com.zensarix.analytics.AnalyticsWrapper
import rx.schedulers.Schedulers

open class GaAnalyticsWrapper(private val service: GoogleAnalyticsService) : AnalyticsWrapper {
  final override fun reportEvent(action: String,
                                 label: String,
                                 category: String) {
    // The model is built here, so user and organization values are read at report time and never
    // cached between hits.
    val query = toQueryMap(GaTrackingModel())
    query.put("t", "event")
    query.put("ec", category)
    query.put("ea", action)
    query.put("el", label)

    // The send runs asynchronously on Schedulers.io(), so this method returns before the hit goes
    // out.
    if (shouldLogAnalytics()) {
      service.sendAnalytics(query)
        .subscribeOn(Schedulers.io())
        .subscribe({ _ -> "Sent Event with action: $action, label $label and category $category and map $query" },
          { _ -> "Failed to send action: $action, label $label and category $category" })
    }
  }

  final override fun reportScreen(screenName: String) {
    val query = toQueryMap(GaTrackingModel())
    query.put("t", "screenview")
    query.put("cd", screenName)

    if (shouldLogAnalytics()) {
      service.sendAnalytics(query).subscribeOn(Schedulers.io())
        .subscribe({ _ -> "Sent Event for screen: $screenName with map $query" },
          { _ -> "Failed to send screen: $screenName" })
    }
  }

  companion object {
    private var testOverride = true

    /**
     * Returns true while testOverride is set; otherwise it defers to
     * PackageHelper.isProductionApp().
     */
    private fun shouldLogAnalytics(): Boolean {
      return if (testOverride) true else PackageHelper.isProductionApp()
    }

    /**
     * These are the base fields shared by every hit. cd1 to cd4 are added only when the SDK
     * supplies them, so a missing cartel or leaf leaves out the key rather than sending an empty
     * value.
     */
    private fun toQueryMap(tracking: GaTrackingModel): HashMap<String, String> {
      val fields = HashMap<String, String>()
      fields.put("v", "1")
      fields.put("tid", tracking.gaTrackingId)
      fields.put("cid", tracking.userId.toString())
      fields.put("an", "ZensaRix")

      fields.put("cd6", tracking.versionNumber)

      if (tracking.leafId != null) {
        fields.put("cd1", tracking.leafId.toString())
      }
      if (tracking.leafName != null) {
        fields.put("cd2", tracking.leafName)
      }
      if (tracking.cartelId != null) {
        fields.put("cd3", tracking.cartelId.toString())
      }
      if (tracking.cartelName != null) {
        fields.put("cd4", tracking.cartelName)
      }

      fields.put("cd5", tracking.bundleId)

      return fields
    }

    fun googleAnalyticsTrackingId(): String {
      return when ("production") {
        "fed_prod" -> "UA-61649866-3"
        "fed_stg" -> "UA-61649866-4"
        "production" -> "UA-61649866-1"
        else -> "UA-61649866-2"
      }
    }
  }
}
